/*
 * Checks the game's resource code against the real packaged resources once the emulator is up. It
 * covers image loading by plain name, by name with an extension and with a palette, and loading
 * when the stream gives few bytes per read or ends early. It also covers .anj parsing into groups
 * and steps, and how a sprite animation ends or starts over. A two-sprite sheet is built before
 * each test and feeds the sheet and sprite tests.
 */
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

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
        // Reaching the sound question means the emulator has started, so resources can be read.
        waitState(-8);
        sheet = new SpriteSheet();
        // Loads sprite ids 2 and 3, which the tests below expect as bearA and bearB, with id 3 at
        // index 1.
        sheet.load(2, new short[] {2, 3});
    }

    @Test
    public void imageLoaderReadsRspImages() {
        new ImageLoader().reset();
        ImageLoader loader = new ImageLoader();
        Image background = loader.loadImage("bg");
        assertEquals(240, background.getWidth());
        assertEquals(320, background.getHeight());
        assertEquals("a name with an extension loads the .rsp", 74, loader.loadImage("jueding.png").getWidth());
        assertEquals(10, loader.loadImage("/word0").getHeight());
        assertNull("a missing image", loader.loadImage("nothing"));
        assertEquals("a missing palette is skipped", 276, loader.loadImageWithPalette("laohu", 1).getWidth());
    }

    /** Loads ImageLoader on its own, with resource streams that give at most 64 bytes a read. */
    private static final class ShortReads extends ClassLoader {
        /**
         * The parent is the test's own class loader, so every class but ImageLoader, and every
         * resource, still comes from there.
         */
        ShortReads() {
            super(ResourcesTest.class.getClassLoader());
        }

        /**
         * A class defined here has this loader as its class loader, so its
         * Class.getResourceAsStream calls reach the override below; every other class name is
         * delegated as usual.
         */
        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.equals("ImageLoader")) {
                return super.loadClass(name, resolve);
            }
            try (InputStream in = getParent().getResourceAsStream("ImageLoader.class")) {
                byte[] code = in.readAllBytes();
                return defineClass(name, code, 0, code.length);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            // The name cut.rsp is served only here, so loading "cut" meets a stream that ends 100
            // bytes in and must give null.
            if (name.equals("cut.rsp")) {
                // bg.rsp cut off in the middle of its body
                try (InputStream whole = getParent().getResourceAsStream("bg.rsp")) {
                    return new ByteArrayInputStream(whole.readAllBytes(), 0, 100);
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }
            // Every other resource passes through with bulk reads capped at 64 bytes; a missing
            // one stays null.
            InputStream in = getParent().getResourceAsStream(name);
            return in == null ? null : new FilterInputStream(in) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    // Only the array read is capped; the single-byte read of FilterInputStream
                    // passes through unchanged.
                    return super.read(b, off, Math.min(len, 64));
                }
            };
        }
    }

    /** A timeout: MicroEmulator waits forever for the size of an image it could not decode. */
    @Test(timeout = 10000)
    public void imageLoaderReadsWholeImagesFromShortReads() throws Exception {
        // This ImageLoader is a different class from the one the rest of the tests use, so it is
        // reached by reflection; a cast to ImageLoader would fail.
        Class<?> type = new ShortReads().loadClass("ImageLoader");
        Object loader = type.getDeclaredConstructor().newInstance();
        Method load = type.getMethod("loadImage", String.class);
        Method loadWithPalette = type.getMethod("loadImageWithPalette", String.class, int.class);
        // The sizes match the first test, so short reads must yield the same images as whole
        // reads.
        assertEquals(320, ((Image) load.invoke(loader, "bg")).getHeight());
        assertEquals(276, ((Image) loadWithPalette.invoke(loader, "laohu", 1)).getWidth());
        assertNull("a cut-off image", load.invoke(loader, "cut"));
        assertNull(loadWithPalette.invoke(loader, "cut", 1));
    }

    @Test
    public void spriteSheetParsesAnjData() {
        assertEquals(2, sheet.nameCount);
        assertArrayEquals(new String[] {"bearA", "bearB"}, sheet.names);
        assertEquals(1, sheet.indexOfId((short) 3));
        // Key 5 selects frame index 3 in sprite 0's groups.
        int punch = sheet.findFrameIndex(0, 5);
        assertEquals("groups are found by key", 3, punch);
        assertEquals(2, sheet.getPartCount(0, punch));
        // Ticks 0 through 11 fall in step 0, tick 12 starts step 1, and a negative tick finds no
        // step.
        assertEquals(0, sheet.findStep(0, punch, 0));
        assertEquals(0, sheet.findStep(0, punch, 11));
        assertEquals(1, sheet.findStep(0, punch, 12));
        assertEquals(-1, sheet.findStep(0, punch, -1));
        assertTrue(sheet.prepareImage(1));

        // Every key 1 in sprite 1's key array is rewritten to -1, and the lookup below expects to
        // see that change and fall back to group 0.
        short[] keys = SpriteData.getGroupKeys(((SpriteData[]) get(sheet, "sprites"))[1]);
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == 1) {
                keys[i] = -1;
            }
        }
        assertEquals("a key no group has gives group 0", 0, sheet.findFrameIndex(1, 1));
        SpriteSheet unknown = new SpriteSheet();
        // Id 99 has no .anj resource.
        unknown.load(1, new short[] {99});
        assertEquals("an id with no .anj loads nothing", 0, unknown.nameCount);
    }

    @Test
    public void spriteLoopsOrEndsAtItsLastStep() {
        Sprite sprite = new Sprite((short) 2);
        sprite.load(sheet);
        // Group 5 played once: eleven advances reach tick 11 with state still 0, and the twelfth
        // ends it.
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

        // Group 2 looping: twelve advances wrap tick back to 0 with state 0, and the next advance
        // counts from 1 again.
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
