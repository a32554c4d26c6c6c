// Stand-in for the Bukkit API: colour codes in texts.
package org.bukkit;

public final class ChatColor {
    public static final char COLOR_CHAR = '\u00a7';

    private ChatColor() {
    }

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i + 1 < chars.length; i++) {
            // Bukkit also lower-cases the following code letter; this stub does not.
            if (chars[i] == altColorChar && "0123456789abcdefklmnorABCDEFKLMNOR".indexOf(chars[i + 1]) >= 0) chars[i] = COLOR_CHAR;
        }
        return new String(chars);
    }

    public static String stripColor(String text) {
        return text == null ? null : text.replaceAll(COLOR_CHAR + "[0-9a-fk-orA-FK-OR]", "");
    }
}
