/*
 * Build step (run by pom.xml before aapt): paints the page images of the deck screen's placeholder
 * atlases. For each .atlas in the given folder it reads the page's size and its regions and paints
 * each region as one solid shape: a disc for the reel and the glow, a frame for buttonBorder, a box
 * otherwise; the band labels (hz31 ... khz16) and the repeat buttons carry their word. Images are
 * made here rather than kept in git, so the repository holds text only.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class AtlasPages {
    static final Map<String, Color> COLOURS = Map.of("eqBarBg", new Color(0x555555), "sliderNoobTopOverlay", new Color(0xcccccc),
            "sliderNoobSideOverlayV", new Color(0x999999), "reel", new Color(0x333333), "lever", new Color(0xdddddd),
            "floor", new Color(0x202020), "wall", new Color(0x303040), "backdrop", new Color(0x151515));
    /** 3 x 5 glyphs, rows top to bottom, for the words on the regions. */
    static final Map<Character, String> GLYPHS = Map.ofEntries(Map.entry('0', "111101101101111"), Map.entry('1', "010110010010111"),
            Map.entry('2', "111001111100111"), Map.entry('3', "111001111001111"), Map.entry('4', "101101111001001"),
            Map.entry('5', "111100111001111"), Map.entry('6', "111100111101111"), Map.entry('8', "111101111101111"),
            Map.entry('K', "101110100110101"), Map.entry('R', "110101110110101"), Map.entry('P', "110101110100100"),
            Map.entry('T', "111010010010010"));

    public static void main(String[] args) throws Exception {
        for (File atlas : new File(args[0]).listFiles((dir, name) -> name.endsWith(".atlas"))) {
            List<String> lines = Files.readAllLines(atlas.toPath());
            String page = lines.get(1).trim();
            String[] size = lines.get(2).replace("size:", "").trim().split(",");
            BufferedImage image = new BufferedImage(Integer.parseInt(size[0].trim()), Integer.parseInt(size[1].trim()), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            for (int i = 6; i < lines.size(); i++) {
                if (lines.get(i).startsWith(" ") || lines.get(i).isEmpty()) continue;
                String name = lines.get(i).trim();
                int[] xy = numbers(lines.get(i + 2)), wh = numbers(lines.get(i + 3));
                paint(g, name, xy[0], xy[1], wh[0], wh[1]);
            }
            ImageIO.write(image, "png", new File(args[0], page));
        }
    }

    static int[] numbers(String line) {
        String[] parts = line.substring(line.indexOf(':') + 1).split(",");
        return new int[] {Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim())};
    }

    static void paint(Graphics2D g, String name, int x, int y, int w, int h) {
        boolean band = name.startsWith("hz") || name.startsWith("khz");
        g.setColor(band ? new Color(0x222222) : COLOURS.getOrDefault(name, Color.WHITE));
        if (name.equals("reel") || name.equals("glow")) g.fillOval(x, y, w, h);
        else if (name.equals("buttonBorder")) {
            g.fillRect(x, y, w, 6);
            g.fillRect(x, y + h - 6, w, 6);
            g.fillRect(x, y, 6, h);
            g.fillRect(x + w - 6, y, 6, h);
        } else g.fillRect(x, y, w, h);
        String word = name.startsWith("khz") ? name.substring(3) + "K" : band ? name.substring(2) : name.startsWith("btnRepeat")
                ? (name.endsWith("One") ? "RPT1" : "RPT") : null;
        if (word == null) return;
        g.setColor(band ? Color.WHITE : Color.BLACK);
        int scale = 3, width = word.length() * 4 * scale - scale;
        for (int c = 0; c < word.length(); c++) {
            String glyph = GLYPHS.get(word.charAt(c));
            for (int bit = 0; bit < 15; bit++) {
                if (glyph.charAt(bit) == '1') {
                    g.fillRect(x + (w - width) / 2 + (c * 4 + bit % 3) * scale, y + (h - 5 * scale) / 2 + bit / 3 * scale, scale, scale);
                }
            }
        }
    }
}
