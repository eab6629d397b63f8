/*
 * A Canvas base that forwards painting and key presses to hooks that subclasses override, plus
 * static helpers for a vehicle's fuel, condition, speed level and the player's HUD. randomFuel and
 * randomCondition give starting values, burnFuel drains them as speed is applied, and
 * updateSpeedLevel writes a level into ctrl.state[11]. drawHud reads that level to choose a gauge
 * sprite and to scale the speed marker. The static initializer sets Game.canvasState to 0 and
 * builds the icon and colour tables the first time the class is initialized.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class GameView extends Canvas {
    /**
     * A single generator shared by every randomInRange call.
     */
    private static Random random = new Random();
    public static int hudY = 0;
    private static int[] fuelIcon;
    private static int[] barColors;

    /**
     * Final so that subclasses draw by overriding drawContent rather than paint.
     */
    public final void paint(Graphics graphics) {
        drawContent(graphics);
    }

    public void drawContent(Graphics graphics) {}

    /**
     * Returns the same array reference it was given.
     */
    public static int[] passThrough(int[] numArray) {
        return numArray;
    }

    /**
     * Routes every key press to onKey, which is empty here and meant to be overridden.
     */
    public void keyPressed(int keyCode) {
        onKey(keyCode);
    }

    /**
     * randomInRange never reaches its upper bound, so this yields 25,000,000 to 49,999,999 and the
     * fuel bar starts at least half full but never completely full.
     */
    public static int randomFuel() {
        return randomInRange(25000000, 50000000);
    }

    /**
     * Yields 4,000,000 to 9,999,999, so condition / 1,000,000 is 4 to 9 and stays inside
     * barColors.
     */
    public static int randomCondition() {
        return randomInRange(4000000, 10000000);
    }

    /**
     * Only kinds 2 and 3. Either sign of speed lowers fuel by |speed| / 10; positive speed also
     * lowers condition by speed / 50 while above 900,000. Checks come before subtracting, so one
     * step can pass those bounds. Example: speed 500 cuts fuel by 50 and condition by 10.
     */
    public static void burnFuel(Actor actor) {
        if (actor.kind == 3 || actor.kind == 2) {
            if (actor.speed < 0 || actor.speed > 0) {
                if (actor.speed > 0) {
                    if (actor.condition > 900000) {
                        actor.condition -= actor.speed / 50;
                    }

                    if (actor.fuel > 0) {
                        actor.fuel -= actor.speed / 10;
                    }
                } else if (actor.fuel > 0) {
                    // Integer division truncates toward zero, so speed -25 gives -2 and fuel drops
                    // by 2.
                    actor.fuel -= -(actor.speed / 10);
                }
            }

            // This runs whether or not speed changed, so an actor with low fuel is stopped even
            // while it is already standing still.
            if (actor.fuel < 100) {
                actor.speed = 0;
            }
        }
    }

    /**
     * Sets ctrl.state[11] to level - 1 for the highest level whose threshold the speed reaches;
     * index 0 of the row is never compared, and with no match it keeps length - 2. Negative
     * speed gives -1, which stays while dirty2 is set. An exception leaves state[11] as far as
     * it got.
     */
    public static void updateSpeedLevel(Actor actor) {
        try {
            // A reverse level already recorded is kept while dirty2 is set, even if the speed has
            // since become positive.
            if (actor.dirty2 && actor.ctrl.state[11] == -1) {
                return;
            }

            if (actor.speed >= 0) {
                actor.ctrl.state[11] = (byte) (UnitController.stepSpeeds[actor.ctrl.carType].length - 2);

                // The scan runs from the top threshold down, so the first match is the highest one
                // reached. For a row {0, 100, 300, 600}, speed 350 fails 600 and matches 300 at
                // level 2, which stores 1.
                for (int level = UnitController.stepSpeeds[actor.ctrl.carType].length - 1; level > 0;
                     level--) {
                    if (actor.speed >= UnitController.stepSpeeds[actor.ctrl.carType][level]) {
                        actor.ctrl.state[11] = (byte) (level - 1);
                        break;
                    }
                }

                // A positive speed never shows level 0.
                if (actor.ctrl.state[11] == 0 && actor.speed > 0) {
                    // With the same row, speed 120 matches 100 at level 1, which stores 0; this
                    // raises it to 1.
                    actor.ctrl.state[11] = 1;
                    return;
                }
            } else {
                actor.ctrl.state[11] = -1;
                return;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Half the unit's health plus 15 per whole million of the player's condition, or 0 unless the
     * unit's fuel is positive. Health 40 and condition 3,500,000 give 20 + 45 = 65.
     */
    public static int accelFactor(UnitController controller) {
        if (controller.self.fuel > 0) {
            return (controller.self.health / 2) + ((Game.player.condition / 1000000) * 15);
        }

        return 0;
    }

    public static void drawHud() {
        // The HUD is drawn only when the player is of kind 2.
        if (Game.player.kind == 2) {
            Game.graphics.setColor(255, 255, 255);
            // A white 44x8 frame with a 42x4 bar inset one pixel inside it.
            Game.fillRect(Game.graphics, 11, hudY - 13, 44, 8);
            Game.graphics.setColor(211, 151, 82);
            Game.fillRect(Game.graphics, 12, hudY - 11, 42, 4);
            Game.graphics.setColor(188, 211, 35);
            // fuel 50,000,000 fills all 42 px and 25,000,000 half; 42 * fuel overflows int
            // above about 51,130,000.
            Game.fillRect(Game.graphics, 12, hudY - 12, (42 * Game.player.fuel) / 50000000, 2);
            Game.graphics.setColor(119, 96, 13);
            Game.fillRect(Game.graphics, 12, hudY - 10, (42 * Game.player.fuel) / 50000000, 4);
            // Draws the 15x17 icon from offset 0 with scanlength 15 and alpha processing on, above
            // the bar at hudY - 22.
            Game.graphics.drawRGB(fuelIcon, 0, 15, 3, hudY - 22, 15, 17, true);

            Game.graphics.setColor(255, 255, 255);
            // The speed gauge sits at fixed screen coordinates: a 27 px segment from x 55 and a 10
            // px segment from x 82, inside a white 39x6 frame.
            Game.fillRect(Game.graphics, 54, 293, 39, 6);
            Game.graphics.setColor(138, 214, 145);
            Game.fillRect(Game.graphics, 55, 294, 27, 2);
            Game.graphics.setColor(254, 123, 123);
            Game.fillRect(Game.graphics, 82, 294, 10, 2);
            Game.graphics.setColor(30, 181, 45);
            Game.fillRect(Game.graphics, 55, 295, 27, 3);
            Game.graphics.setColor(255, 0, 0);
            Game.fillRect(Game.graphics, 82, 295, 10, 3);
            Game.graphics.setColor(0);
            try {
                byte level;
                // The level is clamped to -1..4 so that it stays a usable sprite frame.
                if ((level = Game.player.ctrl.state[11]) < 0) {
                    level = -1;
                } else if (level > 4) {
                    level = 4;
                }

                if (level >= 0) {
                    Game.drawSprite(16, level, 1, 29, 91, 300, 7, -1, -1);
                }

                short[] speedTable = UnitController.stepSpeeds[Game.player.ctrl.carType];
                // The marker is scaled against threshold index level + 2, or index 0 when
                // reversing. With threshold 600 and speed 300 it lands at 55 + 18 = 73. If the
                // lookup or the division throws, the catch leaves the previous x in fuelIcon[256].
                int offset = 2;
                if (level < 0) {
                    offset = 1;
                }

                // the spare last slot keeps the x position of the speed marker
                fuelIcon[256] =
                        55 + ((36 * Game.player.speed) / speedTable[(level + offset)]);
            } catch (Exception e) {

            }

            // A 3 px vertical tick at the stored x, drawn even when this frame's update failed.
            Game.drawLine(Game.graphics, fuelIcon[256], 294, fuelIcon[256], 297);
            int carState;
            // Condition indicators appear only for carType below 11; both use the same colour,
            // chosen by whole millions of condition.
            if ((carState = Game.player.ctrl.carType) < 11) {
                Game.graphics.setColor(0);
                Game.drawRect(Game.graphics, 56, 266, 6, 9);
                Game.drawRect(Game.graphics, 56, 281, 6, 9);
                Game.drawLine(Game.graphics, 59, 275, 59, 281);

                // barColors has 10 entries, so condition must be under 10,000,000 here, which
                // randomCondition's range keeps.
                Game.graphics.setColor(barColors[(Game.player.condition / 1000000)]);
                Game.fillRect(Game.graphics, 57, 267, 5, 8);
                Game.fillRect(Game.graphics, 57, 282, 5, 8);

                // The second pair of boxes, at x 66, is drawn for every type except 2.
                if (carState != 2) {
                    Game.graphics.setColor(0);
                    Game.drawRect(Game.graphics, 66, 266, 6, 9);
                    Game.drawRect(Game.graphics, 66, 281, 6, 9);
                    Game.drawLine(Game.graphics, 69, 275, 69, 281);
                    Game.graphics.setColor(barColors[(Game.player.condition / 1000000)]);

                    Game.fillRect(Game.graphics, 67, 267, 5, 8);
                    Game.fillRect(Game.graphics, 67, 282, 5, 8);
                }
            }
        }
    }

    private static int randomInRange(int minValue, int maxValue) {
        int randomValue;
        // A Java remainder keeps the sign of the dividend, so it lies strictly between -span and
        // span; negating negatives gives 0..span-1. With 25,000,000 and 50,000,000 the result is
        // 25,000,000 to 49,999,999. maxValue must exceed minValue, or the remainder divides by
        // zero.
        if ((randomValue = random.nextInt() % (maxValue - minValue)) < 0) {
            randomValue = -randomValue;
        }

        return randomValue + minValue;
    }

    public void onKey(int keyCode) {
    }

    static {
        // Class initialization resets the shared canvas state before any drawing uses this class.
        Game.canvasState = 0;
        // 15x17 ARGB icon for drawRGB, followed by two spare slots
        fuelIcon = new int[]{
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, -13092808, -14803426, -14803426, -14803426, -14803426, -14606047, -14013910, 0, -13816531, -2143075517, 0, 0, 0,
                0, 0, -15987700, -2137483112, 0, 0, 0, 0, -16119286, -2139917453, -2141167520, -16382458, -1082755466, 0, 0,
                0, 0, -15724528, -2136759389, 0, 0, 0, 0, -16053493, -2138864765, 0, -2146496753, -15921907, 0, 0,
                0, 0, -15987700, -2136233045, 0, 0, 0, 0, -16053493, -2138864765, 0, 0, -15987700, -1085913530, 0,
                0, 0, -15658735, -2136825182, 0, 0, 0, 0, -15724528, -2139193730, 0, 0, -15198184, 1079136850, 0,
                0, 0, -16185079, -14079703, -13619152, -13619152, -13619152, -13487566, -16645630, -13882324, 1075781407, 0, -14671840, 0, 0,
                0, 0, -16185079, -16711423, -16579837, -16579837, -16579837, -16645630, -16448251, -1086242495, -15527149, 0, -12895429, 1082952844, 0,
                0, 0, -16250872, -16711423, -16711423, -16711423, -16711423, -16645630, -16711423, -2139259523, -16579837, 0, -1086308288, -2145641444, 0,
                0, 0, -16250872, -16711423, -16711423, -16711423, -16711423, -16645630, -16711423, -2139193730, -16514044, 0, -2144128205, -1087229390, 0,
                0, 0, -16250872, -16711423, -16711423, -16711423, -16711423, -16711423, -16711423, -2139193730, -16382458, 0, 1083150223, -14671840, 0,
                0, 0, -16250872, -16711423, -16711423, -16711423, -16711423, -16711423, -16711423, -2139127937, -16316665, 0, 0, -15329770, 0,
                0, 0, -16119286, -16645630, -16645630, -16645630, -16645630, -16579837, -16579837, -2139522695, -13750738, -1087558355, -1089400559, -11316397, 0,
                0, 1083808153, -15921907, -16645630, -16711423, -16711423, -16711423, -16579837, -16514044, -2141496485, 0, -2146825718, -2143996619, 0, 0,
                0, -11974327, -16448251, -16579837, -16777216, -16777216, -16777216, -16514044, -16250872, -16053493, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0};

        // Ten entries, indexed by condition / 1,000,000 in drawHud.
        barColors = new int[]{-65536, -52992, -40448, -27904, -14080, -256, -9118208, -10830336,
            -12608000, -14254336};
    }
}
