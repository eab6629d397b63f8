/*
 * Checks two helpers on bare objects without starting the game: how Sprite.advance ends, repeats
 * or loops an animation, and how Actor.overlaps treats touching boxes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpriteActorTest {
    @Test
    public void animationEndsAfterItsFramesAndLoops() {
        Sprite sprite = new Sprite();
        sprite.setModel(Game.models[15]);
        // A count of 1 plays once: the animation is done exactly at duration() ticks and rests on
        // the last frame. A count of 2 needs two durations, and -1 is still running after ten.
        sprite.setAnim(3, 1);
        sprite.advance(sprite.duration() - 1);
        assertFalse(sprite.isAnimDone());
        sprite.advance(1);
        assertTrue(sprite.isAnimDone());
        assertEquals(sprite.frameCount() - 1, sprite.animFrame);

        sprite.setAnim(4, 2);
        sprite.advance(sprite.duration());
        assertFalse(sprite.isAnimDone());
        sprite.advance(sprite.duration());
        assertTrue(sprite.isAnimDone());

        sprite.setAnim(5, -1);
        sprite.advance(sprite.duration() * 10);
        assertFalse(sprite.isAnimDone());
    }

    private static Actor boxAt(int left, int top, int size) {
        Actor a = new Actor();
        a.bounds[0] = left;
        a.bounds[1] = top;
        a.bounds[2] = left + size;
        a.bounds[3] = top + size;
        return a;
    }

    @Test
    public void separateOnOverlappingBoxes() {
        // Boxes sharing only the edge x = 16 overlap when the last argument is false but not when
        // it is true; a 24 px gap or a null box does not overlap.
        Actor a = boxAt(0, 0, 16);
        assertTrue(Actor.overlaps(a, boxAt(8, 8, 16), true));
        assertFalse(Actor.overlaps(a, boxAt(16, 0, 16), true));
        assertTrue(Actor.overlaps(a, boxAt(16, 0, 16), false));
        assertFalse(Actor.overlaps(a, boxAt(40, 0, 16), false));
        assertFalse(Actor.overlaps(a, null, false));
    }
}
