import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One fighter of a bout. x, y is the top left corner of a 40 x 40 cell: the body fills the 16
 * px in its middle, and a strike reaches 12 px past the body on the side the fighter faces.
 * States: 0 punch, 1 block, 2 evade, 3 hit, 4 down, 5 getting up, 6 stand, 7 special move,
 * 8 walk, 9 jump, 10 jump attack, 12 counter, 13 fireball. update() runs one tick of the state.
 */
public final class Fighter {
    // The frames stand side by side on a character's sheet, 40 px high: stand, attack, hurt and
    // pose (the intro and pause screens).
    private static final int[]   FRAME_X = { 0, 16, 44, 60 };
    private static final int[]   FRAME_WIDTH = { 16, 28, 16, 40 };

    public int                   x, y, width = 40, health, power, state, kind, facing, lastFacing,
                                 hitActive, hitX, hitY, cooldown, airTime;
    public boolean               downed, inFront;
    public int[]                 attackBox = new int[] { 13, 0, 16, 40, 0, 0, 0, 0 };
    public int[]                 hitRecord = new int[13];
    public Image[]               sprites, images;
    private boolean              human;
    private int                  screenWidth, side, tick, fallSpeed, fireballSpeed;

    public Fighter(int x, int y, int screenWidth, int screenHeight, byte facing, boolean human,
                   byte side, int kind) {
        this.screenWidth = screenWidth;
        this.facing = facing;
        this.human = human;
        this.side = side;
        spawn(x, y, kind);
    }

    /** Ready for a new match: standing at x, y with power 0 and health 1 for the refill. */
    public final void spawn(int x, int y, int kind) {
        this.kind = kind;
        place(x, y);
        power = 0;
        health = 1;
        hitActive = 0;
        cooldown = 0;
        for (int i = 0; i < 13; ++i) {
            hitRecord[i] = 0;
        }
        setAction(6);
    }

    public final void place(int x, int y) {
        this.x = x;
        this.y = y;
        airTime = 0;
    }

    /** Moves the cell, kept inside the screen. */
    public final void move(int dx, int dy) {
        x = Math.max(0, Math.min(screenWidth - width, x + dx));
        y += dy;
    }

    /** Cuts the frames of character kind (1..5) from its sheet, mirrored for facing left. */
    public final void setCharacter(int kind) throws IOException {
        this.kind = kind;
        Image sheet = Image.createImage("/c" + kind + ".png");
        sprites = new Image[8];
        for (int i = 0; i < 4; ++i) {
            sprites[i * 2] = Image.createImage(sheet, FRAME_X[i], 0, FRAME_WIDTH[i], 40, Sprite.TRANS_NONE);
            sprites[i * 2 + 1] = Image.createImage(sheet, FRAME_X[i], 0, FRAME_WIDTH[i], 40, Sprite.TRANS_MIRROR);
        }
        images = new Image[] { Image.createImage("/fireball.png") };
    }

    public final void release() {
        sprites = null;
        images = null;
    }

    /** Whether the body box meets the given rectangle. */
    public final boolean overlaps(int rx, int ry, int rw, int rh) {
        return x + attackBox[0] < rx + rw && rx < x + attackBox[0] + attackBox[2]
               && y + attackBox[1] < ry + rh && ry < y + attackBox[1] + attackBox[3];
    }

    private Fighter opponent() {
        return side == 0 ? FightCanvas.player2 : FightCanvas.player1;
    }

    private void strike(int top, int height) {
        attackBox[4] = facing == 0 ? 28 : 1;
        attackBox[5] = top;
        attackBox[6] = 13;
        attackBox[7] = height;
    }

    public final void setAction(int action) {
        // A special move that ends or is cut short gives the background back.
        if (state == 7) {
            FightCanvas.cameraX = FightCanvas.cameraY = 0;
            FightCanvas.bgSkipped = false;
        }
        state = action;
        tick = 0;
        attackBox[4] = attackBox[5] = attackBox[6] = attackBox[7] = 0;
        downed = action == 4 || action == 5;
        if (action == 0 || action == 7 || action == 10 || action == 12 || action == 13) {
            inFront = true;
            opponent().inFront = false;
        }

        if (action == 0 || action == 12) {
            strike(8, 8);
        } else if (action == 10) {
            strike(20, 20);
        } else if (action == 9) {
            airTime = 1;
            fallSpeed = -8;
        } else if (action == 7) {
            power = 0;
            FightCanvas.flashing = true;
            FightCanvas.bgSkipped = true;
        } else if (action == 13) {
            power -= 11;
            hitActive = 1;
            hitY = y + 10;
            fireballSpeed = facing == 0 ? 6 : -6;
            hitX = facing == 0 ? x + 29 : x + 13 - images[0].getWidth();
        } else if (action == 3) {
            // A strike that reaches the body does its damage here; the canvas takes the health
            // of projectiles and special moves itself.
            Fighter other = opponent();
            cooldown = 8;
            if (human) {
                FightCanvas.hitStun = 6;
            }
            if (other.attackBox[4] > 0 && overlaps(other.x + other.attackBox[4], other.y
                + other.attackBox[5], other.attackBox[6], other.attackBox[7])) {
                health -= other.state == 10 ? 6 : other.state == 12 ? 5 : 4;
            }
        }
    }

    public final void update() {
        ++tick;
        if (cooldown > 0) {
            --cooldown;
        }

        if (hitActive == 1) {
            hitX += fireballSpeed;
            if (hitX < -images[0].getWidth() || hitX > screenWidth) {
                hitActive = 0;
            }
        }

        // The two bolts of the special move: one from the body toward the target, one from the
        // far end of the move back toward the body.
        if (hitRecord[0] > 0) {
            --hitRecord[0];
            hitRecord[1] += hitRecord[3];
            hitRecord[7] -= hitRecord[3];
        }

        if (airTime > 0) {
            ++airTime;
            y += fallSpeed;
            if (y <= FightCanvas.beginY) {
                y = FightCanvas.beginY;
                fallSpeed = 8;
            }
            if (y >= FightCanvas.groundY) {
                // Hit in the air, the fighter lands on its back.
                place(x, FightCanvas.groundY);
                setAction(state == 3 ? 4 : 6);
                return;
            }
        }

        if (state == 0 || state == 12) {
            if (tick == 3) {
                attackBox[4] = attackBox[6] = 0;
            } else if (tick >= 4) {
                setAction(6);
            }
        } else if (state == 3) {
            if (tick < 4) {
                move(x < opponent().x ? -2 : 2, 0);
            } else if (tick >= 5 && airTime == 0) {
                // Knocked out, the fighter stays down.
                setAction(health > 0 ? 6 : 4);
            }
        } else if (state == 4) {
            if (tick >= 12 && health > 0) {
                setAction(5);
            }
        } else if (state == 7) {
            // The canvas sets moveTarget right after setAction(7), so the bolts start on the
            // first tick.
            if (tick == 1) {
                hitRecord[0] = 10;
                hitRecord[1] = x + 21;
                hitRecord[7] = x + 21 + FightCanvas.moveTarget;
                hitRecord[2] = hitRecord[8] = y + 10;
                hitRecord[3] = FightCanvas.moveTarget / 8;
            }
            FightCanvas.cameraX = tick % 2 == 0 ? 2 : -2;
            FightCanvas.cameraY = -FightCanvas.cameraX;
            if (tick >= 10) {
                setAction(6);
            }
        } else if (state == 8 && tick >= 2 || state == 5 && tick >= 4
                   || (state == 1 || state == 2 || state == 13) && tick >= 6) {
            setAction(6);
        }
    }

    /** The current frame, turned by facing; down, the hurt frame lies on the ground. */
    public final void draw(Graphics g) {
        int frame = state == 3 || state == 4 || state == 5 ? 2
                    : state == 0 || state == 7 || state == 10 || state == 12 || state == 13 ? 1 : 0;
        Image image = sprites[frame * 2 + facing];
        if (state == 4) {
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT90,
                         x, y + 40, Graphics.BOTTOM | Graphics.LEFT);
        } else if (facing == 0) {
            g.drawImage(image, x + 13, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(image, x + 29, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /** The projectile and the bolts of the special move. */
    public final void drawOverlay(Graphics g) {
        if (hitActive == 1) {
            g.drawImage(images[0], hitX, hitY, Graphics.TOP | Graphics.LEFT);
        }
        if (hitRecord[0] > 0) {
            g.drawImage(images[0], hitRecord[1], hitRecord[2], Graphics.TOP | Graphics.HCENTER);
            g.drawImage(images[0], hitRecord[7], hitRecord[8], Graphics.TOP | Graphics.HCENTER);
        }
    }
}
