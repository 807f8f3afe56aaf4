// Stand-in for the Bukkit API (none is served here): only what PrilaTec Connect calls. See README.md.
package org.bukkit;

public enum ChatColor {
    GOLD('6'), DARK_GRAY('8'), GRAY('7'), GREEN('a'), AQUA('b'), RED('c'), YELLOW('e'), WHITE('f'),
    BOLD('l'), UNDERLINE('n'), RESET('r');

    private final String code;

    ChatColor(char c) { code = "\u00a7" + c; }

    @Override
    public String toString() { return code; }

    /** Turns altColorChar followed by a colour or format letter into the § code. */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] b = text.toCharArray();
        for (int i = 0; i < b.length - 1; i++) {
            if (b[i] == altColorChar && "0123456789abcdefklmnor".indexOf(Character.toLowerCase(b[i + 1])) >= 0) {
                b[i] = '\u00a7';
                b[i + 1] = Character.toLowerCase(b[i + 1]);
            }
        }
        return new String(b);
    }
}
