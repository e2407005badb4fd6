import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** ImageLoader's .rsp images, SpriteSheet/SpriteData's .anj data and Sprite's animation ends. */
public class ResourcesTest extends GameTest {

    private SpriteSheet sheet;

    @Before
    public void sheetOfTheFirstTwoSprites() {
        waitState(-8);
        sheet = new SpriteSheet();
        sheet.load(2, new short[] {2, 3});
    }

    @Test
    public void imageLoaderReadsRspImages() {
        ImageLoader loader = new ImageLoader();
        Image background = loader.loadImage("bg");
        assertEquals(240, background.getWidth());
        assertEquals(320, background.getHeight());
        assertEquals("a name with an extension loads the .rsp", 74, loader.loadImage("jueding.png").getWidth());
        assertEquals(10, loader.loadImage("/word0").getHeight());
        assertNull("a missing image", loader.loadImage("nothing"));
        assertEquals("a missing palette is skipped", 276, loader.loadImageWithPalette("laohu", 1).getWidth());
    }

    @Test
    public void spriteSheetParsesAnjData() {
        assertEquals(2, sheet.nameCount);
        assertArrayEquals(new String[] {"bearA", "bearB"}, sheet.names);
        assertEquals(1, sheet.indexOfId((short) 3));
        int punch = sheet.findFrameIndex(0, 5);
        assertEquals("groups are found by key", 3, punch);
        assertEquals(2, sheet.getPartCount(0, punch));
        assertEquals(0, sheet.findStep(0, punch, 0));
        assertEquals(0, sheet.findStep(0, punch, 11));
        assertEquals(1, sheet.findStep(0, punch, 12));
        assertEquals(-1, sheet.findStep(0, punch, -1));
        assertTrue(sheet.prepareImage(1));
    }

    @Test
    public void spriteLoopsOrEndsAtItsLastStep() {
        Sprite sprite = new Sprite((short) 2);
        sprite.load(sheet);
        sprite.play(5, false);
        for (int i = 0; i < 11; i++) {
            sprite.advance();
        }
        assertEquals(0, sprite.state);
        assertEquals(11, sprite.tick);
        sprite.advance();
        assertEquals("a one-shot animation ends", 1, sprite.state);
        sprite.advance();
        assertEquals("and stays ended", 0, sprite.tick);

        sprite.play(2, true);
        for (int i = 0; i < 12; i++) {
            sprite.advance();
        }
        assertEquals("a looping animation starts over", 0, sprite.state);
        assertEquals(0, sprite.tick);
        sprite.advance();
        assertEquals(1, sprite.tick);
        assertNotNull(sprite.sheet);
    }
}
