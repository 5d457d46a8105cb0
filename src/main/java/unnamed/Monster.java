/*
 * Runs one enemy. The constructor turns a map tile id from 16 to 20 into a kind with its own
 * sprite set, size, speed and spawn point, and then update runs each tick and draw each frame.
 * update skips monsters that are off screen, lets a walking monster decide to turn or enter state
 * 2, checks contact with the hero, and then moves and animates by kind and state. Movement reads
 * the tile grid and layer 4 of GameCanvas.level, and a finished death removes the monster from
 * game.monsters.
 */
package unnamed;

import game.action.Animation;
import game.action.Sprite;

import javax.microedition.lcdui.Graphics;

import game.util.GameUtil;

public final class Monster {
    private GameCanvas game;
    /**
     * Horizontal distance in pixels from originX at which walkers and bats turn back; it is 79 for
     * each kind that sets it.
     */
    private int range;
    /**
     * The spawn anchor, copied after the switch: range is measured from originX, and the spider's
     * thread hangs from originY.
     */
    private int originX;
    private int originY;
    /**
     * Horizontal reach of isPlayerInSight in pixels; it stays 0 for bats and spiders, which never
     * call it.
     */
    private int sight;

    public int kind;
    // 1 walking, 2 stunned, 3 dying
    public int state;
    public int speed;
    // 0 up, 1 down, 2 left, 3 right
    public int direction;

    private Sprite sprites;
    private Animation animation;

    /**
     * Index into sprites. For the horizontal kinds, 0 to 2 face left and 3 to 5 face right, in the
     * order walking, state 2, dying.
     */
    protected int animIndex;
    /**
     * x is the horizontal centre and y the bottom edge: draw and isLedgeAhead treat the box as x -
     * width/2 to x + width/2 and y - height to y.
     */
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    /**
     * Counts the ticks spent dying: the monster rises while steps is below 2 and is removed once
     * it passes 4.
     */
    private int steps = 0;

    public Monster(GameCanvas game, int gid, int x, int y) {
        this.game = game;

        /* Snap the position to the nearest multiple of 16 */
        // Rounds to the nearest multiple of 16, halves going up: y = 23 gives 16 and y = 24 gives
        // 32.
        int ny = (y % 16 < 8) ? (y / 16) * 16 : (((y / 16) * 16) + 16);
        int nx = (x % 16 < 8) ? (x / 16) * 16 : (((x / 16) * 16) + 16);

        switch (gid) {
            case 16:
                kind = 1;
                game.loadEnemyImages(kind);

                state = 1;
                // Adds 2 to a random pick, so results 0 and 1 become direction 2 (left) or 3
                // (right).
                direction = game.nextRandom(2) + 2;
                width = 32;
                height = 16;
                sprites = game.mouseEnemies;
                speed = 4;
                range = 79;
                sight = 32;
                // Centres the anchor on the snapped tile horizontally and puts the bottom edge 16
                // pixels below the snapped y.
                this.x = nx + 8;
                this.y = ny + 16;
                break;
            case 17:
                kind = 2;
                game.loadEnemyImages(kind);

                state = 1;
                direction = game.nextRandom(2) + 2;
                width = 16;
                height = 32;
                sprites = game.batEnemies;
                speed = 4;
                range = 79;
                this.x = nx + 8;
                this.y = ny + 16;
                break;
            case 19:
                kind = 4;
                game.loadEnemyImages(kind);

                state = 1;
                direction = game.nextRandom(2) + 2;
                width = 32;
                height = 24;
                sprites = game.dogEnemies;
                speed = 4;
                range = 79;
                sight = 32;
                this.x = nx + 8;
                this.y = ny + 16;
                break;
            case 20:
                kind = 5;
                game.loadEnemyImages(kind);

                state = 1;
                direction = game.nextRandom(2) + 2;
                width = 48;
                height = 24;
                sprites = game.catEnemies;
                speed = 4;
                range = 79;
                sight = 32;
                this.x = nx + 8;
                this.y = ny + 16;
                break;
            case 18:
                kind = 3;
                game.loadEnemyImages(kind);

                state = 1;
                // The spider starts moving down and is the only kind that uses the vertical
                // directions 0 and 1.
                direction = 1;
                width = 32;
                height = 24;
                sprites = game.spiderEnemies;
                speed = 8;
                this.x = nx + 8;
                // The spider's bottom edge sits 24 pixels below the snapped y rather than 16.
                this.y = ny + 24;
                break;
            // Any other gid leaves kind and state at 0, sprites null and the anchor at 0, 0.
            default:
                break;
        }

        originX = this.x;
        originY = this.y;
    }

    public final void draw(Graphics g) {
        TileMap level = GameCanvas.level;

        int xPos = x - level.viewX;
        int yPos = y - level.viewY;
        // Skips the draw when the box lies wholly outside a 240 by 320 view: its bottom is above
        // the top, its top is below the bottom edge, or either side is past the screen.
        if (yPos < 0 || (yPos - height) > 320 || (xPos - width / 2) > 240 || (xPos + width / 2) < 0)
            return;

        if (kind == 3 && state != 3) {
            // thread from the starting point down to the monster
            int top = originY - height - GameCanvas.level.viewY;
            int mid = xPos;
            int bot = yPos;

            // Three one-pixel lines make the thread: a coloured centre line with a black line on
            // each side.
            g.setColor(0x98F800);
            g.drawLine(mid, top, mid, bot);
            g.setColor(0);
            g.drawLine(mid - 1, top, mid - 1, bot);
            g.drawLine(mid + 1, top, mid + 1, bot);
        }
        sprites.drawAnimation(animIndex, g, xPos, yPos);
    }

    public final void update() {
        TileMap level = GameCanvas.level;

        int xPos = x - level.viewX;
        int yPos = y - level.viewY;
        // Uses the same view test as draw, so an off-screen monster does not think, move, collide
        // or animate until it is back in view.
        if (yPos < 0 || (yPos - height) > 320 || (xPos - width / 2) > 240 || (xPos + width / 2) < 0)
            return;

        // This must run before think and collidesWithPlayer, because both read this field for the
        // next frame's bounds.
        animation = sprites.getAnimation(animIndex);

        // Only walking monsters think, so a turn changes direction before this tick's move is
        // applied.
        if (state == 1) think();
        if (collidesWithPlayer()) {
            // Only a hero in state 5 at frame 1 or later kills the monster; any other contact costs
            // a life.
            if (game.hero.state == 5 && game.hero.currentAnimation.frameIndex >= 1) {
                // Resetting steps starts the death arc from its first tick.
                state = 3;
                steps = 0;
            } else {
                game.hero.hurt();
            }
        }

        // Kinds 1 and 2 share one branch, and kinds 4 and 5 have identical ones. Kind 3, the
        // spider, moves vertically and has no state 2.
        switch (kind) {
            case 1:
            case 2: {
                switch (state) {
                    case 1:

                        if (direction == 2) {
                            animIndex = 0;
                            // Moves speed pixels toward the facing side each tick, and animIndex
                            // picks the matching walk loop.
                            x -= speed;
                        } else if (direction == 3) {
                            animIndex = 3;
                            x += speed;
                        }
                        // -1 keeps the walk looping. play ignores the count while the animation
                        // already runs, and the loop left behind on a turn keeps its frame until
                        // it is shown again.
                        sprites.playAnimation(animIndex, -1);
                        break;
                    case 2:

                        if (direction == 2)
                            animIndex = 1;
                        else if (direction == 3)
                            animIndex = 4;

                        // Plays once and then returns to walking when isAnimationFinished turns
                        // true; the monster stands still meanwhile, because this branch does not
                        // move it.
                        sprites.playAnimation(animIndex, 1);
                        if (sprites.isAnimationFinished(animIndex)) state = 1;
                        break;
                    case 3:

                        if (direction == 2)
                            animIndex = 2;
                        else if (direction == 3)
                            animIndex = 5;

                        // With speed 4 the dying monster rises 4 pixels on each of the first two
                        // ticks and falls 4 pixels on the next three, drifting against its facing.
                        // It is removed after the fifth tick, when steps reaches 5.
                        sprites.playAnimation(animIndex, -1);
                        if (steps < 2)
                            y -= speed;
                        else
                            y += speed;

                        if (direction == 2)
                            x += speed;
                        else
                            x -= speed;

                        steps++;
                        if (steps > 4) remove();
                        break;
                }
                break;
            }
            case 4: {
                switch (state) {
                    case 1:

                        if (direction == 2) {
                            animIndex = 0;
                            x -= speed;
                        } else if (direction == 3) {
                            animIndex = 3;
                            x += speed;
                        }
                        sprites.playAnimation(animIndex, -1);
                        break;
                    case 2:

                        if (direction == 2)
                            animIndex = 1;
                        else if (direction == 3)
                            animIndex = 4;

                        sprites.playAnimation(animIndex, 1);
                        if (sprites.isAnimationFinished(animIndex)) state = 1;
                        break;
                    case 3:

                        if (direction == 2)
                            animIndex = 2;
                        else if (direction == 3)
                            animIndex = 5;

                        sprites.playAnimation(animIndex, -1);
                        if (steps < 2)
                            y -= speed;
                        else
                            y += speed;

                        if (direction == 2)
                            x += speed;
                        else
                            x -= speed;

                        steps++;
                        if (steps > 4) remove();
                        break;
                }
                break;
            }
            case 5: {
                switch (state) {
                    case 1:

                        if (direction == 2) {
                            animIndex = 0;
                            x -= speed;
                        } else if (direction == 3) {
                            animIndex = 3;
                            x += speed;
                        }
                        sprites.playAnimation(animIndex, -1);
                        break;
                    case 2:

                        if (direction == 2)
                            animIndex = 1;
                        else if (direction == 3)
                            animIndex = 4;

                        sprites.playAnimation(animIndex, 1);
                        if (sprites.isAnimationFinished(animIndex)) state = 1;
                        break;
                    case 3:

                        if (direction == 2)
                            animIndex = 2;
                        else if (direction == 3)
                            animIndex = 5;

                        sprites.playAnimation(animIndex, -1);
                        if (steps < 2)
                            y -= speed;
                        else
                            y += speed;

                        if (direction == 2)
                            x += speed;
                        else
                            x -= speed;

                        steps++;
                        if (steps > 4) remove();
                        break;
                }
                break;
            }
            case 3: {
                switch (state) {
                    case 1:
                        // Direction 0 climbs and direction 1 descends, 8 pixels per tick for the
                        // spider.
                        animIndex = 0;
                        if (direction == 0)
                            y -= speed;
                        else if (direction == 1)
                            y += speed;

                        sprites.playAnimation(animIndex, -1);
                        break;
                    case 3:
                        // The spider's death uses animation 1 and moves only vertically, on the
                        // same five-tick arc at 8 pixels a step.
                        animIndex = 1;
                        sprites.playAnimation(animIndex, -1);

                        if (steps < 2)
                            y -= speed;
                        else
                            y += speed;

                        steps++;
                        if (steps > 4) remove();
                        break;
                }
                break;
            }
            default:
                break;
        }

    }

    private void think() {
        switch (kind) {
            case 3:
                // The spider reverses only when canMove finds a blocked cell ahead, so it goes up
                // and down between obstacles.
                if (!canMove(direction, speed)) turnAround();
                break;
            case 2:
                // The bat also turns at the range limit, but it ignores ledges and never looks for
                // the hero.
                if (!canMove(direction, speed) || Math.abs(x - originX) >= range)
                    turnAround();
                break;
            case 1:
            case 5:
            case 4:
                // Walkers turn at walls, at the range limit of 79 pixels from spawn, or at a
                // ledge.
                if (!canMove(direction, speed) || isLedgeAhead() || Math.abs(x - originX) >= range) turnAround();
                // Runs after any turn, so a monster that just turned looks the new way; seeing the
                // hero switches it to state 2.
                if (isPlayerInSight()) state = 2;
                break;
        }
    }

    public final void reloadImages() {
        game.loadEnemyImages(kind);
    }

    private void turnAround() {
        // Only walking monsters turn; in any other state the direction is left as it is.
        if (state != 1) return;
        switch (direction) {
            case 3:
                direction = 2;
                break;
            case 2:
                direction = 3;
                break;
            case 1:
                direction = 0;
                break;
            case 0:
                direction = 1;
                break;
        }
    }

    private void remove() {
        game.monsters.removeElement(this);
    }

    private boolean canMove(int direction, int dist) {

        // Without an animation there are no bounds to probe, so the move is allowed.
        if (animation == null) return true;
        boolean flag = true;

        // getNextFrameBounds returns the next frame's bounds, decoded here with the frameData
        // layout of x, y, w, h.
        long fd = animation.getNextFrameBounds();
        // fx and fy offset the box from the anchor, and the short casts keep negative offsets
        // negative.
        short fx = (short) ((fd & ~0xFFFFFFFFFFFFL) >> 48);
        short fy = (short) ((fd & (0xFFFF * 0x100000000L)) >> 32);
        short fw = (short) ((fd & (0xFFFF * 0x10000L)) >> 16);
        short fh = (short) ((fd & (0xFFFF * 1L)) >> 0);

        // three tile probes along the edge facing the movement
        int[][] points = new int[3][2];

        switch (direction) {
            case 1:
                // Each probe is a pixel point dist beyond the leading edge, turned into a tile
                // column or row by shifting right 4, which divides by 16.
                points[0][0] = ((x + fx) >> 4);
                points[0][1] = ((y + fy + fh + dist) >> 4);
                points[1][0] = ((x + fx + (fw >> 1)) >> 4);
                points[1][1] = points[0][1];

                points[2][0] = ((x + fx + fw) >> 4);
                points[2][1] = ((y + fy + fh + dist) >> 4);
                break;

            case 0:
                points[0][0] = ((x + fx) >> 4);
                points[0][1] = ((y + fy - dist) >> 4);
                points[1][0] = ((x + fx + (fw >> 1)) >> 4);
                points[1][1] = points[0][1];

                points[2][0] = ((x + fx + fw) >> 4);
                points[2][1] = ((y + fy - dist) >> 4);
                break;

            case 3:
                // For example, x 100, fx -16, fw 32 and dist 4 probe column (100 - 16 + 32 + 4) >>
                // 4 = 7, at the top, middle and bottom of the box.
                points[0][0] = ((x + fx + fw + dist) >> 4);
                points[0][1] = ((y + fy) >> 4);
                points[1][0] = points[0][0];
                points[1][1] = ((y + fy + (fh >> 1)) >> 4);

                points[2][0] = points[0][0];
                points[2][1] = ((y + fy + fh) >> 4);
                break;

            case 2:
                points[0][0] = ((x + fx - dist) >> 4);
                points[0][1] = ((y + fy) >> 4);
                points[1][0] = points[0][0];
                points[1][1] = ((y + fy + (fh >> 1)) >> 4);

                points[2][0] = points[0][0];
                points[2][1] = ((y + fy + fh) >> 4);
                break;

            // Any other direction leaves all three probes at row 0, column 0.
            default:
                break;
        }

        for (int i = 0; i < 3; i++) {
            int tile = -1;

            try {
                // cellRefs is indexed row first. A negative cell, or an index outside the array
                // caught as a RuntimeException, blocks the move.
                tile = GameCanvas.level.cellRefs[points[i][1]][points[i][0]];
            } catch (RuntimeException re) {
                tile = -1;
            }

            // The first blocked probe ends the loop.
            if (tile < 0) {
                flag = false;
                break;
            }
        }

        return flag;
    }

    /**
     * Checks layer 4 at the front edge, just below the feet.
     *
     * @return true if the layer value there is not negative, so no solid ground is ahead
     */

    private boolean isLedgeAhead() {
        boolean flag = true;

        // Direction 2 probes the left edge, and any other direction probes the right edge; y +
        // speed looks one step below the feet.
        if (this.direction == 2) {
            if (GameCanvas.level.getLayerValue(x - width / 2, y + speed, 4) < 0) flag = false;
        } else {
            if (GameCanvas.level.getLayerValue(x + width / 2, y + speed, 4) < 0) flag = false;
        }

        return flag;
    }

    private boolean collidesWithPlayer() {
        /* A dying monster never collides */
        if (state == 3) return false;

        /* Check if are in the same coordinates */
        if (x == game.hero.posX && y == game.hero.posY) return true;

        /* Check if are rect collide */
        long fd = animation.getNextFrameBounds();
        // The monster box comes from its next frame's bounds, offset by its anchor.
        int boxX = x + (int) ((fd & ~0xFFFFFFFFFFFFL) >> 48);
        int boxY = y + (int) ((fd & (0xFFFF * 0x100000000L)) >> 32);
        int boxW = (int) ((fd & (0xFFFF * 0x10000L)) >> 16);
        int boxH = (int) ((fd & (0xFFFF * 1L)) >> 0);
        int heroX = 0;
        int heroY = 0;
        int heroW = 0;
        int heroH = 0;
        // Without a hero animation there is no hero box, so only the exact position match above
        // counts as contact.
        if (game.hero.currentAnimation != null) {
            fd = game.hero.currentAnimation.getNextFrameBounds();
            heroX = game.hero.posX + (int) ((fd & ~0xFFFFFFFFFFFFL) >> 48);
            heroY = game.hero.posY + (int) ((fd & (0xFFFF * 0x100000000L)) >> 32);
            heroW = (int) ((fd & (0xFFFF * 0x10000L)) >> 16);
            heroH = (int) ((fd & (0xFFFF * 1L)) >> 0);

            // rectsOverlap counts boxes that only touch at an edge as colliding.
            return GameUtil.rectsOverlap(boxX, boxY, boxW, boxH, heroX, heroY, heroW, heroH);
        } else return false;
    }

    private boolean isPlayerInSight() {
        // Sight requires the hero's y to equal this monster's y exactly, so it only works on the
        // same floor line.
        if (y == game.hero.posY) {
            /* Calculating front */
            int dx = x - game.hero.posX;
            // With sight 32, a monster facing left (2) sees a hero 0 to 31 pixels to its left, and
            // one facing right (3) sees a hero 0 to 31 pixels to its right. A hero behind it is
            // not seen.
            if (dx >= 0 && dx < sight && direction == 2)
                return true;
            else if (dx <= 0 && dx > -sight && direction == 3)
                return true;
            else return false;
        } else return false;
    }
}
