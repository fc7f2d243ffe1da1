/*
 * Runs a 128x128 two-fighter game screen. A Timer task started in the constructor ticks every 83
 * ms: on screen 90 it advances the fight (AI, fighter updates, collisions, round scoring), on
 * other screens it moves small counters, and each tick ends with a repaint. paint draws the
 * current screenId into the shared backBuffer through screenGraphics and copies it out, while
 * keyPressed routes keys to one handler per screen. A screen change goes through beginTransition;
 * when the transition reports status 1 with a non-zero target, the timer calls startLoading, whose
 * thread calls releaseImages, loads sprites or calls ServerClient, and ends in switchScreen, which
 * sets screenId and starts the reveal. Most state is static and shared by the timer thread, the
 * loader thread and the paint and key callbacks.
 */
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FightCanvas extends Canvas implements Runnable {
    /**
     * Static so the timer task, the loader thread and the static helpers can all reach the
     * MIDlet's commands, display, application properties and the separate midlet.canvas used
     * during start-up.
     */
    public static MainMidlet     midlet;
    /**
     * Local high-score store; its table seeds rankings, and submit is called with the running
     * total when a tournament match ends or a paused tournament fight is quit.
     */
    public HighScoreStore        scores;
    /**
     * Drives the whole game loop: the task scheduled in the constructor runs every 83 ms, about 12
     * ticks per second.
     */
    public Timer                 timer;
    public static SoundManager   sound;
    /**
     * 0 while a fight runs, 1 while it is paused by key -6 or by hideNotify; handleFightKey
     * accepts moves only at 0 and accepts key -7 (back to the menu) only above 0.
     */
    public byte                  pauseState;
    /**
     * Index into menuItems; handleMenuKey wraps it at both ends, so it stays within 0..6.
     */
    public byte                  menuIndex;
    /**
     * helpScroll is a pixel offset that is zero or negative and moves in steps of 55 (five
     * 11-pixel lines). player1Index and player2Index are 1-based character numbers, so names and
     * intro lines are read at index - 1; lastPlayer2Index lets startMatch skip respawning an
     * unchanged opponent. roundTimer counts down from 99, titleY slides the selection frame in
     * from -86, and loadStep records how far the fight load got, for errorLog.
     */
    public static int            helpScroll, player1Index, player2Index, lastPlayer2Index,
                                 holdFrames, backgroundX, roundTimer, titleY, loadStep;
    /**
     * The fight background is redrawn only on frames where frameCount % animSpeed == 0; at 1 that
     * is every paint.
     */
    public static int            animSpeed = 1;
    /**
     * Full health: drawn as a 50-pixel bar (health * 50 / 70), refilled to this value at each
     * round start, and a round won at exactly this health earns the 1000-point perfect bonus.
     */
    public static int            maxBarValue = 70;
    public static Graphics       screenGraphics;
    /**
     * All drawing goes to this 128x128 off-screen image through screenGraphics, and paint copies
     * it to the display in one call; both are static and created only by the first constructor
     * call.
     */
    public static Image          backBuffer;
    public static Image          titleImage;
    /**
     * Sprite sets loaded by startLoading or switchScreen for the screen being entered and dropped
     * again by releaseImages; several draw methods check them for null before use.
     */
    public static Image[]        portraits, sideImages, arrowImages, frameImages,
                                 silverImages, bgBottomImages, redImages;
    /**
     * Set when the clock reaches 0 or either fighter's health drops to 0 or below; while it is set
     * the timer counts roundPhase up and the AI no longer runs.
     */
    public static boolean        roundOver;
    /**
     * Cleared whenever a transition starts and after each menu move; keyPressed ignores every key
     * until the timer sets it again at the end of a reveal or when menuAnim falls to 3.
     */
    public static boolean        inputEnabled = true;
    /**
     * keyReleased is set on each release during a fight and cleared by handleFightKey; playerWon
     * picks the "You Win" or "You Lose" banner; tournamentMode selects the four-match ladder with
     * score saving; wipeIn chooses whether drawFightScreen's stripe wipe counts up or down;
     * healthFill keeps the round-start refill running until both fighters are exactly full;
     * flashing paints one red background frame and then clears itself.
     */
    public static boolean        keyReleased, playerWon, tournamentMode, bgSkipped,
                                 wipeIn, healthFill, flashing;
    /**
     * menuItems entry 3 holds the sound label that toggleSound rewrites; introLines holds four
     * taunt lines per character, read at (index - 1) * 4.
     */
    public String[]              helpLines, menuItems, introLines;
    /**
     * paused stops the timer's game logic but not its repaint, so overlays keep animating;
     * suspended freezes the fight drawing and makes the pause overlay grow, and is cleared on
     * resume or when the fight's reveal transition finishes.
     */
    public boolean               paused, suspended;
    /**
     * Selects logic, drawing and key handling: 11 "Press Any Key" title, 12 menu, 20 logo then
     * exit, 31 loading, 33 connecting, 41 help, 42 about, 50 hall of fame, 70 character select, 90
     * fight, 94 server message. Target 93 never becomes a screen; its load ends on 50.
     */
    public int                   screenId;
    /**
     * portraitX holds one x per character and portraitY one y read at i / 2, giving two portraits
     * at y 60 and three at y 81.
     */
    public int[]                 portraitX, portraitY;
    /**
     * 0-based cursor on the selection screen; confirming stores it plus one in player1Index.
     */
    public int                   selectedCharacter;
    /**
     * Filled when player 1 wins a round: [0] time bonus, [1] life bonus, [2] perfect bonus, [3] a
     * figure derived from totalScore; a loss zeroes the first three.
     */
    public int[]                 roundStats;
    /**
     * Stripe count for the fight wipe, stepped once per paint by drawFightScreen and passed to
     * drawWipe.
     */
    public int                   transitionStep;
    public static Random         random;
    /**
     * Scratch buffers for ImageLoader, overwritten by each sprite load; only the sprites built
     * from them are kept.
     */
    public static byte[]         palette, imageData;
    public static Fighter        player1, player2;
    public static int            beginY = 30;
    /**
     * Feet line of both fighters; the AI and the fight key handler treat y == groundY as standing
     * on the ground.
     */
    public static int            groundY = 74;
    /**
     * roundPhase counts ticks since the round ended and drives the result overlay up to 80;
     * moveTarget stores the offset from computeMoveTarget when a special or projectile starts;
     * cameraX and cameraY shift the floor image; hitStun falls by one per tick, blocks player
     * jumps until it reaches 0 and all moves while above 3.
     */
    public static int            roundPhase = 0, moveTarget = 0, cameraY = 0, cameraX = 0,
                                 hitStun = 0;
    /**
     * Read at player index - 1 for the fight HUD and at selectedCharacter on the selection screen.
     */
    public static String[]       characterNames = new String[] {
        "Maximus", "Hallie", "Draka", "Cazaf", "Xylus" };
    public static Image          companyLogo;
    public static Image          logoFallback;
    /**
     * Full-screen effect used both to cover the old screen (with a target screen) and to reveal
     * the new one (target 0); the timer polls its status every tick.
     */
    public ScreenTransition      transition = new ScreenTransition();
    /**
     * frameCount is the per-screen tick clock most timelines read; totalScore accumulates over
     * rounds and matches; matchCount counts tournament matches from 1; roundNumber counts rounds
     * in a match; the first side to 2 wins ends the match; pauseFade steps the pause overlay;
     * menuAnim is the menu's input-lock counter.
     */
    public static int            frameCount, totalScore, matchCount, roundNumber,
                                 player1Wins, player2Wins, pauseFade, menuAnim;
    /**
     * Collects exception messages from loading, with the fight load's step number appended.
     */
    public static String         errorLog = "";
    public ServerClient          connector;
    /**
     * Filled by ServerClient.request: row 0 holds a status ("true" on success) and a message, row
     * 1 is zeroed on failure, and rows from 2 hold one entry per player with a name in column 0.
     */
    public String[][]            rankings;
    /**
     * When set, the message screen word-wraps statusMessage and appends the e-mail address; the
     * first key on the high-score screen clears it.
     */
    public boolean               showError = false;
    public String                statusMessage = "";
    /**
     * Scratch values for runAi: relativeX and distance between the fighters, roll a random 0..29,
     * and aiOffset the start of the aiTable row in use.
     */
    public int                   relativeX = 0, distance = 0, roll = 0, aiOffset = 0;
    /**
     * Four rows of 11 thresholds compared with roll (0..29) in runAi; aiOffset picks the row by
     * round. Entries 0 and 1 decide blocking and evading, 2 and 3 close-range punching and jumping
     * back, 4 and 5 mid-range stepping, 6 to 8 the long-range jump, walk and projectile, 9 the air
     * attack and 10 the counter. In row 0, entry 0 is 20, so a block follows on rolls 21..29, 9 of
     * 30.
     */
    public int[] aiTable = new int[]{20,4,19,1,20,10,27,12,26,20,22,16,6,15,1,19,10,26,12,23,18,20,17,6,13,1,20,
                                   10,28,12,25,18,20,18,8,10,1,20,11,26,11,20,15,15};
    public int                   separation = 0; // pushes overlapping players apart
    /**
     * Pixel widths for the HUD: health scaled to 0..50, power copied as 0..35.
     */
    public static int            player1HealthBar, player2HealthBar, player1PowerBar, player2PowerBar;
    /**
     * rowHeight is the stripe height for drawWipe, textWidth the measured width of the selected
     * menu item, blinkOffset a 0, 1, 2, 1 pulse taken from frameCount.
     */
    public int                   rowHeight = 5, stripeWidth = 0, textWidth = 0, blinkOffset = 0;

    /**
     * Creates the shared back buffer on first use, starts the game loop, and builds the high-score
     * store from the "gid" and "uid" application properties together with the server client.
     */
    public FightCanvas(MainMidlet m) {
        midlet = m;
        if (screenGraphics == null) {
            backBuffer = Image.createImage(128, 128);
            screenGraphics = backBuffer.getGraphics();
        }

        if (timer == null) {
            timer = new Timer();
            // Each tick runs, in order: game logic when not paused, the transition check, then a
            // synchronous repaint; the repaint runs even while paused, so pause and loading
            // screens keep animating.
            timer.schedule(new TimerTask() {
                public final void run() {
                    if (!paused && screenId != 30) {
                        // frameCount wraps from 9999 back to 49, which is below the fight's intro
                        // and clock thresholds.
                        if (++frameCount == 9999) {
                            frameCount = 49;
                        }
                        // An explicit collection every 100 ticks, about every 8.3 seconds.
                        if (frameCount % 100 == 0) {
                            System.gc();
                        }

                        if (screenId == 90) {
                            // The round clock starts only after tick 110, once the "Fight" banner
                            // is over, and loses one unit every 12 ticks (about a second);
                            // reaching 0 ends the round on time.
                            if (frameCount % 12 == 0 && frameCount > 110 && !roundOver) {
                                --roundTimer;
                                if (roundTimer == 0) {
                                    roundOver = true;
                                    roundPhase = 0;
                                }
                            }

                            if (roundOver) {
                                // roundPhase is 0 only on the first tick after the round ends,
                                // because it is incremented right below, so scoring runs once per
                                // round. Equal health on a time-out goes to player 2, since the
                                // test is strictly greater.
                                if (roundPhase == 0) {
                                    if (player1.health > player2.health) {
                                        playerWon = true;
                                        ++player1Wins;
                                        // The time bonus falls with the clock bands: 80 left gives
                                        // 80 * 25 = 2000, 72 gives 72 * 18 = 1296, 60 gives 600.
                                        roundStats[0] =
                                            roundTimer >= 75 ? roundTimer * 25
                                            : roundTimer >= 70 ? roundTimer * 18
                                            : roundTimer * 10;
                                        // The life bonus uses the same clock bands; 50 health with
                                        // 80 left gives 50 * 35 = 1750.
                                        roundStats[1] =
                                            roundTimer >= 75 ? player1.health * 35
                                            : roundTimer >= 70 ? player1.health * 28
                                            : player1.health * 20;
                                        roundStats[2] = player1.health == maxBarValue ? 1000 : 0;
                                        totalScore += roundStats[0] + roundStats[1] + roundStats[2];
                                        // Integer division: totalScore 5000 gives 3000 / 600 + 2 =
                                        // 7, and below 2000 the quotient truncates toward zero, so
                                        // 1000 gives 1.
                                        roundStats[3] = (totalScore - 2000) / 600 + 2;
                                    } else {
                                        playerWon = false;
                                        ++player2Wins;
                                        roundStats[0] = roundStats[1] = 0;
                                        roundStats[2] = 0;
                                    }
                                    playSoundEffect(4);
                                }

                                // After 80 ticks (about 6.6 s) of result overlay the next step is
                                // chosen: another round, another tournament match, the hall of
                                // fame or the menu.
                                if (++roundPhase == 80) {
                                    if (player1Wins == 2 || player2Wins == 2) {
                                        if (tournamentMode) {
                                            scores.lastScore = totalScore;
                                            scores.submit(totalScore, rankings);

                                            // Winning any of the first three tournament matches
                                            // goes straight to the next opponent through
                                            // startMatch, which clears paused again at its end; a
                                            // lost match or the fourth match ends on the hall of
                                            // fame (50).
                                            if (matchCount < 4 && player1Wins == 2) {
                                                paused = true;
                                                startMatch();
                                            } else {
                                                beginTransition(50);
                                            }
                                        } else {
                                            // Exhibition matches return to the menu.
                                            beginTransition(12);
                                        }
                                    } else {
                                        nextRound();
                                    }
                                }
                            }

                            // Fighter motion needs inputEnabled; the AI acts only after the intro
                            // (tick 110) and while the round runs, then both fighters update, turn
                            // to face each other and collide, in that order.
                            if (inputEnabled) {
                                if (frameCount > 110 && !roundOver) {
                                    runAi();
                                }
                                player1.update();
                                player2.update();
                                updateFacing();
                                checkCollisions();
                            }

                            if (hitStun > 0) {
                                --hitStun;
                                if (hitStun < 0) {
                                    hitStun = 0;
                                }
                            }

                            // A knockout ends the round like a time-out; health can go below 0,
                            // which is why the bar widths are clamped next.
                            if (!roundOver && (player1.health <= 0 || player2.health <= 0)) {
                                roundOver = true;
                                roundPhase = 0;
                            }

                            // Health 70 maps to 50 pixels, 35 to 25.
                            player2HealthBar = player2.health * 50 / maxBarValue;
                            player1HealthBar = player1.health * 50 / maxBarValue;
                            if (player2HealthBar < 0) player2HealthBar = 0;
                            if (player1HealthBar < 0) player1HealthBar = 0;

                            player1PowerBar = player1.power;
                            player2PowerBar = player2.power;
                        } else if (screenId == 12) {
                            // A menu move sets menuAnim to 8; it falls one per tick and re-enables
                            // input when it reaches 3 (five ticks, about 0.4 s), then settles at
                            // 2.
                            if (menuAnim > 2)
                                --menuAnim;
                            if (menuAnim == 3)
                                inputEnabled = true;
                        } else if (screenId == 31) {
                            // While a load runs, the separate midlet.canvas used at start-up is
                            // repainted too, until switchScreen(11) clears it.
                            if (midlet.canvas != null) {
                                midlet.canvas.repaint();
                            }
                        } else if (screenId == 20 && frameCount++ > 60) {
                            midlet.destroyApp(false);
                            midlet.notifyDestroyed();
                        }
                    }

                    //*** Check for transition
                    if (transition.status() == 1) {
                        // A finished transition with target 0 is the reveal of the screen
                        // switchScreen just set: it restarts frameCount so each screen's timeline
                        // starts at 0, unfreezes a fight and re-enables input. Any other target
                        // means the cover is done and that target's load starts.
                        if (transition.target == 0) {
                            if (screenId == 90)
                                suspended = false;
                            frameCount = 0;
                            inputEnabled = true;
                        } else if (screenId != 31) {
                            // Not called from the loading screen, so a load already under way is
                            // not started a second time.
                            startLoading(transition.target);
                        }
                    }

                    //paint canvas
                    repaint();
                    // serviceRepaints waits until paint has run, so each tick's drawing is
                    // finished before the next tick's logic.
                    serviceRepaints();
                }
            }, 0, 83);
        }

        // If reading the properties fails, the store gets an empty user id and whatever game id
        // was read.
        String gameId = "";
        try {
            gameId = m.getAppProperty("gid");
            String userId = m.getAppProperty("uid");
            scores = new HighScoreStore(gameId, userId);
        } catch (Exception ex) {
            scores = new HighScoreStore(gameId, "");
        }
        connector = new ServerClient(m);
        rankings = scores.table;
    }

    public final void paint(Graphics g) {
        // The clip is reset first because drawing code such as the intro portraits and
        // drawGradientBar changes it.
        screenGraphics.setClip(0, 0, 128, 128);

        // A screenId without a case here draws nothing new, so the back buffer keeps its last
        // image.
        if (screenId == 90) {
            drawFightScreen();
        } else {
            switch (screenId) {
            case 11:
            case 12:
                drawMenuScreen();
                break;
            case 31:
            case 33:
                drawLoadingScreen();
                break;
            case 41:
            case 42:
                drawHelpScreen();
                break;
            case 70:
                drawCharacterSelect();
                break;
            case 50:
                drawHallOfFame();
                break;
            case 20:
                drawLogoScreen();
                break;
            case 94:
                drawMessageScreen();
            }
        }

        // Loading screens skip the transition overlay so their text stays visible.
        if (screenId != 31 && screenId != 33) {
            transition.draw(screenGraphics);
        }

        // A 1-pixel black border is drawn last, over every screen, before the buffer is copied to
        // the display.
        screenGraphics.setClip(0, 0, 128, 128);
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.drawRect(0, 0, 127, 127);
        g.drawImage(backBuffer, 0, 0, 0);
    }

    /**
     * Coming back into view during a fight keeps the game paused and offers Pause and Resume; on
     * other screens the loop resumes at once.
     */
    public final void showNotify() {
        if (screenId == 90) {
            removeMenuCommands();
            addCommand(midlet.cmdPause);
            addCommand(midlet.cmdResume);
        } else {
            paused = false;
        }
        repaint();
    }

    /**
     * Being hidden freezes everything and jumps pauseFade to 64, so the full pause screen shows at
     * once on return instead of wiping in.
     */
    public final void hideNotify() {
        paused = true;
        suspended = true;
        pauseState = 1;
        pauseFade = 64;
        repaint();
    }

    /**
     * Keys are dropped while inputEnabled is false; every press still forces a synchronous
     * repaint, which also advances paint-driven steps such as the round-start health refill.
     */
    public final void keyPressed(int key) {
        if (inputEnabled) {
            if (screenId == 90) {
                handleFightKey(key);
            } else if (screenId == 11 || screenId == 12) {
                handleMenuKey(key);
            } else if (screenId == 50) {
                handleHighScoreKey(key);
            } else if (screenId == 41 || screenId == 42) {
                handleHelpKey(key);
            } else if (screenId == 70) {
                handleCharacterKey(key);
            } else if (screenId == 94) {
                showError = false;
                beginTransition(12);
            }
        }

        //notify repaints
        repaint();
        serviceRepaints();
    }

    public final void keyRepeated(int key) {
        if (screenId == 90) {
            handleKeyRepeat(key);
        }
    }

    /**
     * Releasing after more than five presses counted in holdFrames returns player 1 to action 6,
     * unless it is in state 4 or 5; holdFrames then starts again from 0.
     */
    public final void keyReleased(int key) {
        if (screenId == 90) {
            if (holdFrames > 5 && player1.state != 4 && player1.state != 5) {
                player1.setAction(6);
            }
            holdFrames = 0;
            keyReleased = true;
            handleKeyRelease(key);
        }
    }

    //***** Opponent AI
    public final void runAi() {
        // Selects a row of 11 in aiTable: round 1 uses row 0 and round 2 row 1; in a tournament
        // against kind 5 the row is one further on, so round 3 uses offset 33.
        aiOffset = (tournamentMode && player2.kind == 5 ? roundNumber :
                        roundNumber - 1) * 11;

        // The remainder keeps the sign of nextInt, so Math.abs is needed to get 0..29.
        roll = Math.abs(random.nextInt() % 30);
        // A new ground action is chosen only when player 2 is in state 6 on the ground and player
        // 1 is not in state 7; player 2 also reacts from a jump (state 9) and after being hit
        // (state 3).
        if (player2.state == 6 && player1.state != 7 && player2.y == groundY) {
            relativeX = player2.x - player1.x;
            distance = Math.abs(relativeX);

            // Rolls 0 and 1 (2 of 30) reserve the tick for the special move, which fires only at
            // full power (35); the tick is spent either way.
            if (roll <= 1) {
                if (player2.power == 35) {
                    player2.setAction(7);
                    moveTarget =
                      computeMoveTarget(player1.x, player2.x, player1.attackBox[0]);
                }
                return;
            }

            // While player 1 is in neither state 0 nor 13, player 2 acts by range: close (up to 30
            // pixels), mid (31 to 48) or far; otherwise it defends.
            if (player1.state != 0 && player1.state != 13) {
                if (distance <= 30) {
                    // Close range: a punch when roll beats entry 2, a jump back only when roll
                    // equals entry 3 exactly (1 in 30). Player 2 has facing 0 when player 1 is to
                    // its right, so -5 moves away.
                    if (roll > aiTable[2 + aiOffset]) {
                        player2.setAction(0);
                    } else if (roll == aiTable[3 + aiOffset]) {
                        player2.setAction(9);
                        if (player2.facing == 0) {
                            player2.move(-5, 0);
                        } else {
                            player2.move(5, 0);
                        }
                    }
                } else if (distance > 30 && distance <= 48) {
                    // Mid range: player 2 walks; relativeX > 0 means it is on the right, so high
                    // rolls step 2 pixels toward player 1 and low rolls 2 pixels away.
                    player2.setAction(8);
                    if (roll > aiTable[4 + aiOffset]) {
                        player2.move(relativeX > 0 ? -2 : 2, 0);
                    } else if (roll < aiTable[5 + aiOffset]) {
                        player2.move(relativeX > 0 ? 2 : -2, 0);
                    }
                } else {
                    // Far range: a 5-pixel jump toward player 1 on high rolls, a 3-pixel walk
                    // toward it on low ones, otherwise a projectile when roll beats entry 8 and
                    // power is at least 11, the same floor handleFightKey uses for key 8.
                    if (roll > aiTable[6 + aiOffset]) {
                        player2.setAction(9);
                        if (player2.facing == 0) {
                            player2.move(5, 0);
                        } else {
                            player2.move(-5, 0);
                        }
                    } else if (roll < aiTable[7 + aiOffset]) {
                        player2.setAction(8);
                        if (player2.facing == 0) {
                            player2.move(3, 0);
                        } else {
                            player2.move(-3, 0);
                        }
                    } else if (roll > aiTable[8 + aiOffset] && player2.power >= 11) {
                        player2.setAction(13);
                    }
                }
            } else if (roll > aiTable[0 + aiOffset]) {
                // Player 1 in state 0 or 13: block on high rolls (gaining 1 power in a tournament)
                // or evade on low ones.
                player2.setAction(1);
                if (tournamentMode) {
                    player2.power++;
                }
            } else if (roll < aiTable[1 + aiOffset]) {
                player2.setAction(2);
            }
        } else if (player2.state == 9) {
            // In a jump, the air attack follows when roll beats entry 9.
            if (roll > aiTable[9 + aiOffset]) {
                player2.setAction(10);
            }
        } else if (player2.state == 3 && player1.state != 7 &&
                 player1.state != 13 && player2.y == groundY &&
                 player2.airTime == 0) {
            // After being hit on the ground, a counter follows when roll beats entry 10; in row 0
            // that is 22, so 7 of 30 rolls.
            if (roll > aiTable[10 + aiOffset]) {
                player2.setAction(12);
            }
        }
    }

    // players standing or walking turn to face each other
    public static void updateFacing() {
        // Only a fighter in state 6 or 8 turns; one in any other state keeps its facing. Facing 0
        // is given to the fighter whose opponent is to its right, and equal x counts as player 2
        // being on the left.
        int diff = player2.x - player1.x;

        if (diff > 0) {
            if (player1.state == 6 || player1.state == 8) {
                player1.facing = 0;
            }
            if (player2.state == 6 || player2.state == 8) {
                player2.facing = 1;
            }
        } else {
            if (player1.state == 6 || player1.state == 8) {
                player1.facing = 1;
            }
            if (player2.state == 6 || player2.state == 8) {
                player2.facing = 0;
            }
        }
    }

    //****Check collision here
    public final void checkCollisions() {
        // melee hit on player1
        if (player2.attackBox[4] > 0 && player2.state != 13 && player1.overlaps(player2.x
            + player2.attackBox[4], player2.y + player2.attackBox[5], player2.attackBox[6], player2.attackBox[7]) &&
            player1.state != 1 && player1.state != 2 && !player1.downed
            && player1.health > 0 && player1.cooldown == 0) {

            // attackBox holds a body box in entries 0..3 and a strike box in 4..7, as offsets from
            // the fighter's position; a strike counts only while entry 4 is positive and the
            // defender is not in state 1 or 2, downed, at 0 health or on cooldown. The hit puts
            // the defender in state 3 and gives the attacker 1 power; no health is taken here.
            player1.setAction(3);
            player2.power++;
            // A state-10 strike has its box zeroed after landing so it hits once; other strikes
            // stay live.
            if (player2.state == 10) {
                player2.attackBox[4] = 0;
                player2.attackBox[6] = 0;
            }
        }

        // melee hit on player2
        if (player1.attackBox[4] > 0 && player1.state != 13 && player2.overlaps(player1.x + player1.attackBox[4],
            player1.y + player1.attackBox[5], player1.attackBox[6], player1.attackBox[7])
            && player2.state != 1 && player2.state != 2 && !player2.downed
            && player2.health > 0 && player2.cooldown == 0) {
            // The same test, mirrored for player 1's strike on player 2.
            player2.setAction(3);
            player1.power++;
            if (player1.state == 10) {
                player1.attackBox[4] = 0;
                player1.attackBox[6] = 0;
            }
        }

        // projectile of player2
        if (player2.hitActive == 1) {
            // Projectile hit width: player 2's uses a quarter of its image width for kind 5 and
            // half otherwise, while player 1's below uses half for kind 5 and the full width
            // otherwise.
            int hitWidth = player2.kind == 5 ? player2.images[0].getWidth() >> 2
                : player2.images[0].getWidth() >> 1;
            if (player1.overlaps(player2.hitX, player2.hitY, hitWidth, player2.images[0].getHeight())) {
                // A hit takes 7 health and consumes the projectile unless the thrower is kind 2,
                // whose projectile keeps going. A blocking defender (state 1) absorbs it the same
                // way; an evading or downed defender lets it pass.
                if (player1.state != 1 && player1.state != 2 && !player1.downed) {
                    if (player1.health > 0 && player1.cooldown == 0) {
                        if (player2.kind != 2) {
                            player2.hitActive = 0;
                        }
                        player1.setAction(3);
                        player1.health -= 7;
                    }
                } else if (player1.state == 1 && !player1.downed && player2.kind != 2) {
                    player2.hitActive = 0;
                }
            }
        }

        // projectile of player1
        if (player1.hitActive == 1 && player2.overlaps(player1.hitX, player1.hitY,
                player1.kind == 5 ? player1.images[0].getWidth() >> 1 :
                player1.images[0].getWidth(), player1.images[0].getHeight())) {
            // The same rules applied to player 1's projectile.
            if (player2.state != 1 && player2.state != 2 && !player2.downed) {
                if (player2.health > 0 && player2.cooldown == 0) {
                    if (player1.kind != 2) {
                        player1.hitActive = 0;
                    }
                    player2.setAction(3);
                    player2.health -= 7;
                }
            } else if (player2.state == 1 && !player2.downed && player1.kind != 2) {
                player1.hitActive = 0;
            }
        }

        // special move of player1
        if (player1.hitRecord[0] > 0 && ((player1.hitRecord[1] >=
                        player2.x + player2.attackBox[0] && player1.hitRecord[1] <=
                player2.x + player2.attackBox[0] + player2.attackBox[2]) ||
                (player1.hitRecord[7] >= player2.x + player2.attackBox[0] &&
                        player1.hitRecord[7] <=
                        player2.x + player2.attackBox[0] +
                player2.attackBox[2])) && player2.health > 0) {
            // While hitRecord[0] is positive and either x position in hitRecord[1] or hitRecord[7]
            // lies in the defender's body span, 10 health is taken and hitRecord[0] is set to 1; a
            // defender at x 60 with body offset 4 and width 20 is hit when either position is in
            // 64..84.
            player2.setAction(3);
            player2.health -= 10;
            player1.hitRecord[0] = 1;
        }

        // special move of player2
        if (player2.hitRecord[0] > 0 && ((player2.hitRecord[1] >=
                        player1.x + player1.attackBox[0] && player2.hitRecord[1] <=
                player1.x + player1.attackBox[0] + player1.attackBox[2]) ||
                (player2.hitRecord[7] >= player1.x + player1.attackBox[0] &&
                        player2.hitRecord[7] <=
                        player1.x + player1.attackBox[0] +
                player1.attackBox[2])) && player1.health > 0) {
            // The same test, mirrored for player 2's special.
            player1.setAction(3);
            player1.health -= 10;
            player2.hitRecord[0] = 1;
        }

        // push overlapping bodies apart
        if ((player1.overlaps(player2.x + player2.attackBox[0],
                player2.y + player2.attackBox[1],
                player2.attackBox[2],
                player2.attackBox[3]) ||
                player2.overlaps(player1.x + player1.attackBox[0],
                player1.y + player1.attackBox[1], player1.attackBox[2],
                player1.attackBox[3])) &&
            (player1.state != 2 && player2.state != 2) && (player1.state != 9 && player2.state != 9)) {

            // A quarter of the overlap is pushed out per tick, moving each fighter only while it
            // is inside the 128-pixel field: player 1 at 60, player 2 at 50 with width 20 gives
            // (70 - 60) / 4 = 2, ending at 62 and 48. State 2 and 9 are excluded so evades and
            // jumps pass through.
            if (player1.x > player2.x) {
                separation =
                ((player2.x + player2.width) - player1.x) / 4;
                if (player1.x + player1.width < 128) {
                    player1.x += separation;
                }

                if (player2.x > 0) {
                    player2.x -= separation;
                }
            } else {
                separation =
                ((player1.x + player1.width) - player2.x) / 4;

                if (player1.x > 0) {
                    player1.x -= separation;
                }

                if (player2.x + player2.width < 128) {
                    player2.x += separation;
                }
            }
        }

        // Power is capped at 35, the full-bar value the special needs; hits and blocks can push it
        // over.
        if (player2.power > 35)
            player2.power = 35;
        if (player1.power > 35)
            player1.power = 35;
    }

    public final void startMatch() {
        // Moves to the next tournament opponent, skipping the player's own character: with player
        // 1 as character 3 the ladder is 1, 2, 4, 5. Both fighters are respawned only when the
        // opponent changed.
        ++matchCount;
        ++player2Index;
        wipeIn = true;
        transitionStep = 0;

        if (player2Index == player1Index) {
            ++player2Index;
        }

        if (player2Index != lastPlayer2Index) {
            try {
                // Player 2 enters from x 128 and player 1 from -40, the same spots the fight load
                // uses.
                player2.spawn(128, groundY, player2Index);
                player2.setCharacter(player2Index);
                player1.spawn(-40, groundY, player1Index);
            } catch (Exception ex1) {
                System.out.println(ex1.getMessage());
            }
            lastPlayer2Index = player2Index;
        }

        healthFill = true;
        suspended = false;
        roundOver = false;
        roundPhase = 0;
        // frameCount 10 replays the taunt intro (ticks 11 to 59), then the refill and banners,
        // before controls and the clock return at 110.
        frameCount = 10;
        roundTimer = 99;

        // All per-match state is reset, but totalScore is kept so it accumulates over the ladder.
        roundStats = new int[] { 0, 0, 0, 0 };
        player2Wins = 0;
        player1Wins = 0;
        roundNumber = 1;
        backgroundX = -26;
        bgSkipped = false;

        // Nudges both fighters 10 pixels inward from their spawn points.
        player1.move(10, 0);
        player2.move(-10, 0);

        wipeIn = false;
        paused = false;
    }

    public static void nextRound() {
        ++roundNumber;
        roundOver = false;
        roundPhase = 0;
        roundTimer = 99;

        // Between rounds the fighters stand around the centre, player 1's right edge at x 59 and
        // player 2 at 69, a 10-pixel gap.
        player1.place(59 - player1.width, groundY);
        player2.place(69, groundY);

        // Health starts at 1 so the paint-driven refill (+2 per paint from frame 61) runs 1, 3,
        // ... 69, 71 and is then clamped to 70.
        player1.health = 1;
        player2.health = 1;

        healthFill = true;
        player1.setAction(6);
        player2.setAction(6);
        // frameCount 60 skips the taunts and goes straight to the refill and the "Round" banner.
        frameCount = 60;
        backgroundX = -26;

        // Clears all 13 hitRecord entries so no special carries over, and resets cooldowns so both
        // fighters can be hit again.
        for (int i = 0; i < 13; i++) {
            player1.hitRecord[i] = 0;
            player2.hitRecord[i] = 0;
        }

        player1.cooldown = 0;
        player2.cooldown = 0;

        bgSkipped = false;
    }

    //Reset Old data
    private void resetGame() {
        // Prepares a new game just before the fight appears: suspended stays set until the reveal
        // transition finishes, and matchCount starts at 1, so a tournament runs four matches.
        pauseState = 0;
        stopAllSounds();
        System.gc();

        suspended = true;
        roundOver = false;
        roundPhase = 0;
        bgSkipped = false;
        frameCount = 0;
        totalScore = 0;
        roundStats = new int[] { 0, 0, 0, 0 };
        player2Wins = player1Wins = 0;
        roundNumber = 1;
        matchCount = 1;
        healthFill = true;
        roundTimer = 99;
        backgroundX = -26;
        loadHelpText(41);
        player1.move(10, 0);
        player2.move(-10, 0);
        paused = false;
    }

    /**
     * Fills helpLines for help (41) or about (42); any other value leaves it unchanged.
     */
    private void loadHelpText(int screen) {
        switch (screen) {
        case 42:
        helpLines = new String[] { "", "Developed by:", "Example Studio",
                                  "www.studio.example" };
        break;
        case 41:
        helpLines = new String[] { "Bring out the", "MONSTER in you",
                                  "by bashing it", "out in the",
                                  "Arena of Doom!", "Smash, bash,",
                                  "trample, strike,", "beat and slam!",
                                  "With five", "Mighty", "Warriors to",
                                  "choose from,", "there's no",
                                  "exhaustive", "means to find",
                                  "a good way to", "beat someone",
                                  "up! And when", "you're done",
                                  "beating them", "up, beat them",
                                  "up all over", "again!", "",
                                  "Key Config", " ", "Keypad",
                                  "1-Jump Left", "3-Jump Right",
                                  "2-Evade", "LEFT/4-Move Left",
                                  "FIRE/5-Punch", "RIGHT/6-Move Right",
                                  "8-Fireball", "7/9-Counter",
                                  "0-Special Move" };
        break;
        }
    }

    /**
     * Shows the loading screen, or the connecting screen for 93 and 94, and does the slow work on
     * a new thread so the timer keeps animating it; the thread ends by calling switchScreen with
     * its screen, also after a caught exception.
     */
    public final void startLoading(final int target) {
        paused = true;
        screenId = 31;
        paused = false;

        if (target == 93 || target == 94) {
            screenId = 33;
        }

        new Thread() {
            // Held in a field so the ranking request can redirect the switch to the hall of fame
            // (50).
            public int screen = target;

            public final void run() {
                try {
                    // Everything from the previous screen is released first, so each screen loads
                    // its own sprites.
                    releaseImages();

                    if (screen == 90) {
                        try {
                            stopAllSounds();
                            // loadStep marks progress (2 to 10) so a failure message in errorLog
                            // shows where the fight load stopped.
                            loadStep = 2;

                            if (bgBottomImages == null) {
                                bgBottomImages = new Image[2];
                                imageData = ImageLoader.loadBytes("/bgbottom.d");
                                palette = ImageLoader.loadBytes("/bgbottom.p");
                                // Two halves are built from the same data; drawFightScreen places
                                // the second 85 pixels right of the first.
                                bgBottomImages[0] = ImageLoader.buildSprite(85, 37, 20,
                                                                    imageData, palette, 0, 0, 0, 0);
                                bgBottomImages[1] = ImageLoader.buildSprite(85, 37, 20,
                                                                    imageData, palette, 0, 4, 0, 0);
                            }
                            loadStep = 3;
                            // Fighters are created on the first fight and respawned afterwards,
                            // player 1 off the left edge at -40 and player 2 at the right edge,
                            // 128.
                            if (player1 == null) {
                                player1 =
                                        new Fighter(-40, groundY, 128, 128, (byte) 0, true, (byte) 0,
                                        player1Index);
                            } else
                                player1.spawn(-40, groundY, player1Index);
                            loadStep = 4;

                            player1.setCharacter(player1Index);
                            loadStep = 6;

                            if (player2 == null) {
                                player2 =
                                        new Fighter(128, groundY, 128, 128, (byte) 0, false, (byte) 1,
                                        player2Index);
                            } else {
                                player2.spawn(128, groundY, player2Index);
                            }
                            loadStep = 8;

                            player2.setCharacter(player2Index);
                            loadStep = 10;
                        } catch (Exception e) {
                            errorLog =
                                    e.getMessage() + " " + loadStep;
                        }
                    } else if (screen == 70) {
                        try {
                            if (silverImages == null) {
                                silverImages = new Image[2];
                                palette = ImageLoader.loadBytes("/silver.p");
                                imageData = ImageLoader.loadBytes("/silver.d");
                                silverImages[0] = ImageLoader.buildSprite(64, 35, 9,
                                                                    imageData, palette, 0, 0, 0, 0);
                                silverImages[1] = ImageLoader.buildSprite(64, 35, 9,
                                                                    imageData, palette, 0, 4, 0, 0);
                            }

                            if (bgBottomImages == null) {
                                bgBottomImages = new Image[2];
                                imageData = ImageLoader.loadBytes("/bgbottom.d");
                                palette = ImageLoader.loadBytes("/bgbottom.p");
                                bgBottomImages[0] = ImageLoader.buildSprite(85, 37, 20,
                                                                    imageData, palette, 0, 0, 0, 0);
                                bgBottomImages[1] = ImageLoader.buildSprite(85, 37, 20,
                                                                    imageData, palette, 0, 4, 0, 0);
                            }

                            if (redImages == null) {
                                redImages = new Image[2];
                                palette = ImageLoader.loadBytes("/red.p");
                                imageData = ImageLoader.loadBytes("/red.d");
                                redImages[0] = ImageLoader.buildSprite(21, 42, 2,
                                                                    imageData, palette, 0, 0, 0, 0);
                                redImages[1] = ImageLoader.buildSprite(21, 42, 2,
                                                                    imageData, palette, 0, 4, 0, 0);
                            }

                            if (frameImages == null) {
                                frameImages = new Image[2];
                                palette = ImageLoader.loadBytes("/frame.p");
                                imageData = ImageLoader.loadBytes("/frame.d");
                                frameImages[0] = ImageLoader.buildSprite(64, 79, 9,
                                                                    imageData, palette, 0, 0, 0, 0);
                                frameImages[1] = ImageLoader.buildSprite(64, 79, 9,
                                                                    imageData, palette, 0, 4, 0, 0);
                            }

                            // Portraits come from the PNG resources /p0.png to /p4.png, one per
                            // character in selection order.
                            if (portraits == null) {
                                portraits = new Image[5];
                                for (int i = 0; i < 5; i++) {
                                    if (portraits[i] == null) {
                                        portraits[i] = Image.createImage("/p" + i + ".png");
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            System.out.println("err" + ex.getMessage());
                        }
                    } else if (screen == 12) {
                        if (titleImage == null) {
                            titleImage = Image.createImage("/main.png");
                        }
                        if (sideImages == null) {
                            sideImages = new Image[4];
                            palette = ImageLoader.loadBytes("/side.p");
                            imageData = ImageLoader.loadBytes("/side.d");

                            for (int i = 0; i < 4; ++i) {
                                sideImages[i] = ImageLoader.buildSprite(16, 26, 7,
                                                                    imageData, palette, 0, i * 2, 0, 0);
                            }
                        }
                        if (arrowImages == null) {
                            arrowImages = new Image[2];
                            palette = ImageLoader.loadBytes("/lrud.p");
                            imageData = ImageLoader.loadBytes("/lrud.d");
                            arrowImages[0] = ImageLoader.buildSprite(9, 9, 4,
                                                                    imageData, palette, 0, 0, 0, 0);
                            arrowImages[1] = ImageLoader.buildSprite(9, 9, 4,
                                                                    imageData, palette, 0, 2, 0, 0);
                        }
                    } else if (screen == 93) {
                        try {
                            // Sends the last score and player count; row 0 of the reply carries
                            // the status.
                            rankings =
                                    connector.request(scores.lastScore,
                                    scores.playerCount);
                            if (rankings[0][0].equals("true")) {
                                showError = false;
                                for (int i = 0; i < scores.playerCount; ++i) {
                                    // Entries named "-" are shown as "Player".
                                    if (rankings[i + 2][0].equals("-"))
                                        rankings[i + 2][0] = "Player";
                                }
                                // After a successful sync lastScore is cleared and the local table
                                // is updated from the stored own score and the returned rankings.
                                scores.lastScore = 0;
                                scores.submit(scores.values[1], rankings);
                            } else {
                                // On failure the reply's message is shown and row 1 is zeroed.
                                showError = true;
                                statusMessage = rankings[0][1];
                                rankings[1][0] = "0";
                                rankings[1][1] = "0";
                            }
                        } catch (Exception ex1) {
                            showError = true;
                            statusMessage = "Connection error...";
                        }
                        // Success or not, the switch goes to the hall of fame (50).
                        screen = 50;
                    } else if (screen == 94) {
                        try {
                            // Posts midlet.score and playerName and shows the reply text: a "true"
                            // status shows it as one line, anything else as a wrapped error with
                            // the e-mail address.
                            String[][] response =
                                    connector.request(midlet.score,
                                    midlet.playerName);
                            showError = true;
                            statusMessage = response[0][1];
                            if ("true".equals(response[0][0])) {
                                showError = false;
                            }
                        } catch (Exception ex1) {
                            showError = true;
                            statusMessage = "Connection error...";
                        }
                    }
                } catch (Exception ex) {
                    System.out.println(".." + ex.getMessage());
                }
                switchScreen(screen);
            }
        }.start();
    }

    /**
     * Starts the covering transition toward screen index and locks input; when the timer sees it
     * finish, startLoading(index) runs. Commands are removed now and added again by switchScreen.
     */
    public final void beginTransition(int index) {
        removeMenuCommands();
        inputEnabled = false;
        transition.start(0, 0, 128, 128, 8, index, 10, 1);
    }

    //**** Method for sound
    public static void playSoundEffect(int index) {
        // Only one sound plays at a time: all five channels are stopped before index is played.
        stopAllSounds();
        sound.play(index, 1);
    }

    public static void stopAllSounds() {
        for (int i = 0; i < 5; ++i) {
            sound.stop(i);
        }
    }

    //**** Method control sound on/off option
    private void toggleSound() {
        // Flips sound.enabled and the menu label at index 3 together; turning sound on while in
        // the menu restarts sound 0. Exceptions are ignored.
        try {
            if (sound.enabled) {
                stopAllSounds();
                sound.enabled = false;
                menuItems[3] = "Sound Off";
            } else {
                sound.enabled = true;
                menuItems[3] = "Sound On";

                if (screenId == 12) {
                    playSoundEffect(0);
                }
            }
        } catch (Exception ex) {
        }
    }

    private void removeMenuCommands() {
        // Removes each command this class adds, so a screen starts from an empty command set.
        removeCommand(midlet.cmdOk);
        removeCommand(midlet.cmdBack);

        removeCommand(midlet.cmdHelp);
        removeCommand(midlet.cmdOptions);
        removeCommand(midlet.cmdSelect);

        removeCommand(midlet.cmdResume);
        removeCommand(midlet.cmdPause);
        removeCommand(midlet.cmdBackToMenu);
        removeCommand(midlet.cmdFight);
        removeCommand(midlet.cmdSound);
    }

    /**
     * Runs on the loader thread after loading: prepares the screen's state, starts the reveal
     * transition (target 0), then sets screenId and its commands.
     */
    public final void switchScreen(int screen) {
        if (screen == 90) {
            resetGame();
            playSoundEffect(1);
        } else if (screen == 11) {
            // First start-up: progress is shown by stepping midlet.canvas while the sound manager,
            // font, random source and menu sprites are created; the display then moves to
            // midlet.screen.
            midlet.canvas.step();
            sound = new SoundManager();
            midlet.canvas.step();
            try {
                Thread.sleep(30);
            } catch (Exception ex1) {
            }

            try {
                Thread.sleep(30);
            } catch (Exception ex1) {
            }
            midlet.canvas.step();
            try {
                midlet.canvas.step();
                screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                midlet.canvas.step();
                // Seeded with the current time so opponents and AI rolls differ between runs.
                random = new Random(System.currentTimeMillis());
                midlet.canvas.step();

                if (titleImage == null) {
                    titleImage = Image.createImage("/main.png");
                }
                palette = null;

                if (sideImages == null) {
                    sideImages = new Image[4];
                    palette = ImageLoader.loadBytes("/side.p");
                    imageData = ImageLoader.loadBytes("/side.d");

                    for (int i = 0; i < 4; ++i) {
                        sideImages[i] =
                                ImageLoader.buildSprite(16, 26, 7, imageData,
                                                        palette, 0, i * 2,
                                                        0, 0);
                    }
                }
                midlet.canvas.step();

                if (arrowImages == null) {
                    arrowImages = new Image[2];
                    palette = ImageLoader.loadBytes("/lrud.p");
                    imageData = ImageLoader.loadBytes("/lrud.d");
                    arrowImages[0] = ImageLoader.buildSprite(9, 9, 4,
                                                     imageData, palette, 0, 0, 0, 0);
                    arrowImages[1] = ImageLoader.buildSprite(9, 9, 4,
                                                     imageData, palette, 0, 2, 0, 0);
                }
                midlet.canvas.step();
                midlet.canvas.step();
                // Four taunt lines per character, in character order, shown by the fight intro at
                // (index - 1) * 4.
                introLines = new String[] { "You dare", "to awaken",
                                          "the ancient", "disruption?",
                                          "Feel the", "fury of",
                                          "Amazon!", " ", "I'll shock",
                                          "you to", "death!", " ",
                                          "The Demon", "Hand rules",
                                          "all!", " ", "I call upon",
                                          "the Rains", "of Force to",
                                          "smite!" };
                midlet.canvas.step();
            } catch (Exception e) {
                System.out.println("Init MAIN1 Images Error !");
                errorLog =
                        errorLog + e.getMessage() + ">>";
            }
            sideImages[0].getWidth();
            try {
                Thread.sleep(30);
            } catch (Exception ex1) {
            }
            // -1 matches no character index, so startMatch does not treat the next opponent as
            // unchanged.
            lastPlayer2Index = -1;
            player1Index = 0;
            player2Index = 0;
            frameCount = 0;

            midlet.display.setCurrent(midlet.screen);
            // The start-up canvas is dropped here, which ends the timer's repaint of it on screen
            // 31.
            midlet.canvas.timer = null;
            midlet.canvas = null;

            playSoundEffect(0);
        } else if (screen == 12) {
            // The first entry creates the menu; later entries restart menu sound 0 instead.
            if (menuItems == null) {
                menuItems = new String[] { "Exhibition", "Tournament", "High Score", "Sound On", "Help", "About", "Exit" };
            } else {
                playSoundEffect(0);
            }
            // menuAnim 2 leaves the input-lock counter idle until the first move sets it to 8.
            menuAnim = 2;
            tournamentMode = false;
            frameCount = 0;
        } else if (screen == 42 || screen == 41 ||
                   screen == 50) {
            // Help and about need their text; the hall of fame needs none.
            if (screen != 50) {
                loadHelpText(screen);
            }
            try {
                if (silverImages == null) {
                    silverImages = new Image[2];
                    palette = ImageLoader.loadBytes("/silver.p");
                    imageData = ImageLoader.loadBytes("/silver.d");
                    silverImages[0] = ImageLoader.buildSprite(64, 35, 9,
                                                     imageData, palette, 0, 6, 0, 0);
                    silverImages[1] = ImageLoader.buildSprite(64, 35, 9,
                                                     imageData, palette, 0, 2, 0, 0);
                }
                if (arrowImages == null) {
                    arrowImages = new Image[2];
                    palette = ImageLoader.loadBytes("/lrud.p");
                    imageData = ImageLoader.loadBytes("/lrud.d");
                    arrowImages[0] = ImageLoader.buildSprite(9, 9, 4,
                                                     imageData, palette, 0, 0, 0, 0);
                    arrowImages[1] = ImageLoader.buildSprite(9, 9, 4,
                                                     imageData, palette, 0, 2, 0, 0);
                }
            } catch (Exception ex1) {
            }
            helpScroll = 0;
            frameCount = 0;
        } else if (screen == 70) {
            // The selection frame starts 86 pixels above its place and slides in by 9 per paint.
            titleY = -86;
            // Two portraits in the top row at x 45 and 83, three in the bottom row at 24, 64 and
            // 104.
            portraitX = new int[] {45, 83, 24, 64, 104};
            portraitY = new int[] { 60, 81, 81 };
            selectedCharacter = 0;
        } else if (screen == 20) {
            try {
                if (companyLogo == null) {
                    companyLogo = Image.createImage("/CompanyLogo2.png");
                }
            } catch (Exception ex1) {
            }
            frameCount = 0;
        }

        // Each screen but the start-up one gets a reveal transition (target 0) with the current
        // duration.
        if (screen != 11) {
            transition.start(0, 0, 128, 128, 8, 0, transition.duration, 1);
        }
        screenId = screen;
        addScreenCommands();
        repaint();
        serviceRepaints();
        System.gc();
    }

    //****Add command in every screen**********
    private void addScreenCommands() {
        // One primary command per screen: Select on the menu and selection screens, Fight during a
        // fight, Options elsewhere; selection, hall of fame, help and about also get Back To Menu.
        addCommand(screenId == 12 || screenId == 70 ? midlet.cmdSelect : screenId == 90 ?
            midlet.cmdFight : midlet.cmdOptions);

        if (screenId == 70 || screenId == 50 || screenId == 41 ||
        screenId == 42) {
            addCommand(midlet.cmdBackToMenu);
        }
    }

    //****Manage released resource
    public final void releaseImages() {
        // Drops the fighters' images, the cached sprite sets, title, logo and help text, then
        // requests a collection, so mostly what the next screen loads stays in memory. An
        // exception part way is ignored.
        try {
            if (player1 != null) {
                player1.release();
            }

            if (player2 != null) {
                player2.release();
            }

            if (titleImage != null) {
                titleImage = null;
            }

            if (arrowImages != null) {
                for (int i = 0; i < 2; ++i) {
                    if (arrowImages[i] != null) {
                        arrowImages[i] = null;
                    }
                }
                arrowImages = null;
            }

            if (helpLines != null) {
                helpLines = null;
            }

            if (frameImages != null) {
                for (int i = 0; i < 2; ++i) {
                    if (frameImages[i] != null) {
                        frameImages[i] = null;
                    }
                }
                frameImages = null;
            }

            if (redImages != null) {
                for (int i = 0; i < 2; ++i) {
                    if (redImages[i] != null) {
                        redImages[i] = null;
                    }
                }
                redImages = null;
            }

            if (bgBottomImages != null) {
                for (int i = 0; i < 2; ++i) {
                    if (bgBottomImages[i] != null) {
                        bgBottomImages[i] = null;
                    }
                }
                bgBottomImages = null;
            }

            if (sideImages != null) {
                for (int i = 0; i < 2; ++i) {
                    sideImages[i] = null;
                }
                sideImages = null;
            }

            if (silverImages != null) {
                for (int i = 0; i < 2; ++i) {
                    if (silverImages[i] != null) {
                        silverImages[i] = null;
                    }
                }
                silverImages = null;
            }

            if (portraits != null) {
                for (int i = 0; i < 5; ++i) {
                    if (portraits[i] != null) {
                        portraits[i] = null;
                    }
                }
                portraits = null;
            }

            if (companyLogo != null) {
                companyLogo = null;
            }
        } catch (Exception ex) {
        }
        System.gc();
    }

    //****Draw to screenGraphics**********

    private static void drawHealthBars() {
        // Each bar is three nested stripes, 5, 3 and 1 pixels high. Player 1's is right-aligned to
        // x 55 and shrinks toward it, player 2's starts at x 74; at 25 pixels player 1's covers x
        // 30..54.
        screenGraphics.setColor(250, 80, 0);
        screenGraphics.fillRect(55 - player1HealthBar, 4, player1HealthBar, 5);
        screenGraphics.fillRect(74, 4, player2HealthBar, 5);

        screenGraphics.setColor(236, 2, 4);
        screenGraphics.fillRect(55 - player1HealthBar, 5, player1HealthBar, 3);
        screenGraphics.fillRect(74, 5, player2HealthBar, 3);

        screenGraphics.setColor(150, 0, 7);
        screenGraphics.fillRect(55 - player1HealthBar, 6, player1HealthBar, 1);
        screenGraphics.fillRect(74, 6, player2HealthBar, 1);
    }

    private static void drawPowerBars() {
        // Player 1's bar grows right from x 20 and player 2's is right-aligned to x 109; at 35
        // each fills its half of the frame.
        screenGraphics.setColor(10, 33, 234);
        screenGraphics.fillRect(20, 13, player1PowerBar, 5);
        screenGraphics.fillRect(128 - player2PowerBar - 19, 13, player2PowerBar, 5);

        screenGraphics.setColor(151, 142, 255);
        screenGraphics.fillRect(20, 14, player1PowerBar, 3);
        screenGraphics.fillRect(128 - player2PowerBar - 19, 14, player2PowerBar, 3);

        screenGraphics.setColor(196, 237, 255);
        screenGraphics.fillRect(20, 15, player1PowerBar, 1);
        screenGraphics.fillRect(128 - player2PowerBar - 19, 15, player2PowerBar, 1);

        // Grey ticks sit 11 and 23 pixels into player 1's bar and 12 and 24 from player 2's right
        // end; 11 is the power the projectile needs.
        screenGraphics.setColor(96, 96, 96);
        screenGraphics.drawLine(31, 13, 31, 18);
        screenGraphics.drawLine(43, 13, 43, 18);
        screenGraphics.drawLine(85, 13, 85, 18);
        screenGraphics.drawLine(97, 13, 97, 18);

        screenGraphics.setColor(0, 0, 0);
        // A full bar blinks by being blacked out on frames where frameCount % 4 is 2 or 3.
        if (player1PowerBar == 35 && frameCount % 4 > 1) {
            screenGraphics.fillRect(20, 13, 35, 5);
        }

        if (player2PowerBar == 35 && frameCount % 4 > 1) {
            screenGraphics.fillRect(74, 13, 35, 5);
        }
    }

    private void drawFightScreen() {
        // The fight is drawn only while not suspended; the pause overlay and the wipe below are
        // drawn either way.
        if (!suspended) {
            if (frameCount % animSpeed == 0) {
                if (flashing) {
                    screenGraphics.setColor(255, 0, 0);
                } else {
                    screenGraphics.setColor(0, 0, 0);
                }
                screenGraphics.fillRect(0, 0, 128, 128);

                if (!bgSkipped && !flashing) {
                    // Seven overlapping bands from y 20, each 11 pixels lower and 1 taller than
                    // the last, red rising from 47 to 125 and green from 4 to 28.
                    int r = 34,
                        g = 0;

                    for (int i = 0; i < 7; ++i) {
                        g += 4;
                        if (g >= 50) {
                            g = 50;
                        }
                        r += 13;
                        screenGraphics.setColor(r, g, 0);
                        screenGraphics.fillRect(0, 20 + i * 12 - i, 128, 12 + i);
                    }

                    // The floor scrolls with backgroundX and the camera offsets.
                    screenGraphics.drawImage(bgBottomImages[0],
                        backgroundX + cameraX,
                        95 + cameraY, Graphics.TOP | Graphics.LEFT);
                    screenGraphics.drawImage(bgBottomImages[1],
                        backgroundX + 85 + cameraX,
                        95 + cameraY, Graphics.TOP | Graphics.LEFT);
                } else {
                    // flashing lasts one frame: the red fill replaces the background once and the
                    // flag is cleared.
                    flashing = false;
                }
            }

            screenGraphics.setColor(100, 100, 100);
            screenGraphics.drawRect(4, 3, 120, 6);    // health bars
            screenGraphics.drawRect(19, 12, 90, 6);   // power bars
            screenGraphics.drawRect(55, 3, 18, 15);   // timer
            screenGraphics.setColor(0, 0, 0);
            // Black clock box with the remaining time centred at x 65.
            screenGraphics.fillRect(56, 3, 17, 16);
            screenGraphics.setColor(0xffff00);
            screenGraphics.drawString("" + roundTimer, 65, 6, Graphics.TOP | Graphics.HCENTER);

            // Names use the 1-based character indices, player 1's at the left and player 2's at x
            // 125.
            TextRenderer.draw(characterNames[player1Index - 1], 3, 20, 2, 0);
            TextRenderer.draw(characterNames[player2Index - 1], 125, 20, 2, 2);

            drawHealthBars();
            drawPowerBars();

            // One or two "v" marks show rounds won.
            if (player1Wins > 0) {
                TextRenderer.draw(player1Wins == 1 ? "v" : "vv", 1, 12, 1, 0);
            }
            if (player2Wins > 0) {
                TextRenderer.draw(player2Wins == 1 ? "v" : "vv", 127, 12, 1, 2);
            }

            // inFront sets the draw order so that fighter is drawn last; both overlays then go on
            // top.
            if (player1.inFront) {
                player2.draw(screenGraphics);
                player1.draw(screenGraphics);
            } else {
                player1.draw(screenGraphics);
                player2.draw(screenGraphics);
            }

            player1.drawOverlay(screenGraphics);
            player2.drawOverlay(screenGraphics);

            if (!roundOver) {
                // intro with both characters' taunts
                if (!suspended && frameCount > 10 && frameCount < 60) {
                    screenGraphics.setColor(0, 0, 0);
                    // Intro timeline by frameCount: from 11 to 15 black bars close 6 pixels per
                    // frame from top and bottom, from 16 to 54 they hold while each fighter's
                    // portrait (clipped to 40x40) and four taunt lines show, player 1 at the top
                    // and player 2 at the bottom, and from 55 to 59 they open 8 pixels per frame.
                    if (frameCount <= 15) {
                        screenGraphics.fillRect(0, 0, 128, (frameCount - 10) * 6);
                        screenGraphics.fillRect(0, 128 - ((frameCount - 10) * 6), 128, (frameCount - 10) * 6);
                    } else if (frameCount < 55) {
                        screenGraphics.fillRect(0, 0, 128, 44);
                        screenGraphics.fillRect(0, 86, 128, 42);

                        screenGraphics.setClip(0, 2, 40, 40);
                        screenGraphics.drawImage(player1.sprites[6], 0, 2, Graphics.TOP | Graphics.LEFT);

                        screenGraphics.setClip(88, 88, 40, 40);
                        screenGraphics.drawImage(player2.sprites[7], 128, 93, Graphics.TOP | Graphics.RIGHT);
                        screenGraphics.setClip(0, 0, 128, 128);

                        TextRenderer.draw(introLines[(player1Index - 1) * 4], 45, 3, 1, 0);
                        TextRenderer.draw(introLines[(player1Index - 1) * 4 + 1], 45, 13, 1, 0);
                        TextRenderer.draw(introLines[(player1Index - 1) * 4 + 2], 45, 23, 1, 0);
                        TextRenderer.draw(introLines[(player1Index - 1) * 4 + 3], 45, 33, 1, 0);

                        TextRenderer.draw(introLines[(player2Index - 1) * 4], 15, 91, 1, 0);
                        TextRenderer.draw(introLines[(player2Index - 1) * 4 + 1], 15, 100, 1, 0);
                        TextRenderer.draw(introLines[(player2Index - 1) * 4 + 2], 15, 109, 1, 0);
                        TextRenderer.draw(introLines[(player2Index - 1) * 4 + 3], 15, 118, 1, 0);
                    } else {
                        screenGraphics.fillRect(0, 0, 128, ((60 - frameCount) * 8));
                        screenGraphics.fillRect(0, 128 - ((60 - frameCount) * 8), 128, (60 - frameCount) * 8);
                    }
                }

                // Frames 61 to 110: health refill and the "Round n" and "Fight" banners; controls
                // and the clock start after this.
                if (frameCount > 60 && frameCount <= 110 && !suspended) {
                    // The refill adds 2 per paint and clamps to 70 on the paint after passing it,
                    // ending only when both are exactly full.
                    if (healthFill) {
                        if (player1.health <= maxBarValue) {
                            player1.health += 2;
                        } else if (player1.health > maxBarValue) {
                            player1.health = maxBarValue;
                        }

                        if (player2.health <= maxBarValue) {
                            player2.health += 2;
                        } else if (player2.health > maxBarValue) {
                            player2.health = maxBarValue;
                        }

                        if (player1.health == maxBarValue && player2.health ==
                            maxBarValue) {
                            healthFill = false;
                        }
                    }
                    // banner behind 'Round' / 'Fight'
                    if (frameCount > 70 && frameCount < 110) {
                        screenGraphics.setColor(0, 0, 0);
                        // Banner band: from 71 to 75 a 2-pixel line grows 25 pixels per frame,
                        // from 76 to 78 it opens around y 64 toward lineHeight + 4, from 79 to 105
                        // it stays open, and from 106 to 109 it closes.
                        if (frameCount <= 75)
                            screenGraphics.fillRect(0, 64, (frameCount - 70) * 25, 2);
                        else if (frameCount > 75 && frameCount < 79)
                            screenGraphics.fillRect(0, 64 - (TextRenderer.lineHeight + 4) / 6 * (frameCount - 75), 128, (TextRenderer.lineHeight + 4) / 3 * (frameCount - 75));
                        else if (frameCount > 105)
                            screenGraphics.fillRect(0, 64 - (TextRenderer.lineHeight + 4) / 6 * (110 - frameCount), 128, (TextRenderer.lineHeight + 4) / 3 * (110 - frameCount));
                        else
                            screenGraphics.fillRect(0, (128 - (TextRenderer.lineHeight + 4)) >> 1, 128, TextRenderer.lineHeight + 4);
                    }

                    screenGraphics.setColor(0xffff00);
                    screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                    // "Round n" shows from 70 to 89 and "Fight" from 91; the plain font is
                    // restored afterwards.
                    if (frameCount >= 70 && frameCount < 90) {
                        screenGraphics.drawString("Round " + roundNumber, 64, 56, Graphics.TOP | Graphics.HCENTER);
                    }

                    if (frameCount > 90) {
                        screenGraphics.drawString("Fight", 64, 56, Graphics.TOP | Graphics.HCENTER);
                    }

                    screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                }
            } else {
                screenGraphics.setColor(0, 0, 0);
                // Round-end overlay by roundPhase: the same line-then-open animation over phases 0
                // to 19, a full box from 20 to 50, closing after 50.
                if (roundPhase <= 5) {
                    screenGraphics.fillRect(0, 64, roundPhase * 25, 2);
                } else if (roundPhase > 5 && roundPhase < 20) {
                    screenGraphics.fillRect(0, 64 - (TextRenderer.lineHeight + 4) / 6 * (roundPhase - 5), 128, (TextRenderer.lineHeight + 4) / 3 * (roundPhase - 5));
                } else if (roundPhase > 50) {
                    screenGraphics.fillRect(0, 64 - (TextRenderer.lineHeight + 4) / 6 * (60 - roundPhase), 128, (TextRenderer.lineHeight + 4) / 3 * (60 - roundPhase));
                } else {
                    screenGraphics.fillRect(0, 36, 128, 64);
                }
                screenGraphics.setColor(0xffff00);
                // The result text shows at phases 2 to 19; from 21 the score breakdown and running
                // total replace it until the timer moves on at 80.
                if (roundPhase < 20 && roundPhase > 1) {
                    if (playerWon) {
                        screenGraphics.drawString("You Win", 64, 56, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        screenGraphics.drawString("You Lose", 64, 56, Graphics.TOP | Graphics.HCENTER);
                    }
                } else if (roundPhase > 20) {
                    screenGraphics.drawString("Time :", 10, 38, Graphics.TOP | Graphics.LEFT);
                    screenGraphics.drawString("" + roundStats[0], 118, 38, Graphics.TOP | Graphics.RIGHT);
                    screenGraphics.drawString("Life :", 10, 53, Graphics.TOP | Graphics.LEFT);
                    screenGraphics.drawString("" + roundStats[1], 118, 53, Graphics.TOP | Graphics.RIGHT);
                    screenGraphics.drawString("Perfect :", 10, 68, Graphics.TOP | Graphics.LEFT);
                    screenGraphics.drawString("" + roundStats[2], 118, 68, Graphics.TOP | Graphics.RIGHT);
                    screenGraphics.drawString("Total :", 10, 83, Graphics.TOP | Graphics.LEFT);
                    screenGraphics.drawString("" + totalScore, 118, 83, Graphics.TOP | Graphics.RIGHT);
                }
            }
        }

        // pauseFade rises each paint while suspended and falls on resume; below 8 it is drawn as a
        // stripe wipe, from 8 up as a black screen with a blinking "Pause", both portraits and
        // "VS". When the fade falls back to 0 the loop resumes.
        if (paused) {
            screenGraphics.setColor(0, 0, 0);
            if (suspended) {
                ++pauseFade;
            } else if (!suspended && pauseFade > 0) {
                --pauseFade;
                if (pauseFade <= 0) {
                    paused = false;
                }
            }

            if (pauseFade >= 8) {
                screenGraphics.fillRect(0, 0, 128, 128);
                screenGraphics.setColor(0xffff00);
                if (pauseFade % 6 > 3) {
                    screenGraphics.drawString("Pause", 64, 20, Graphics.TOP | Graphics.HCENTER);
                }
                screenGraphics.drawImage(player1.sprites[6], 0, 50, Graphics.TOP | Graphics.LEFT);
                screenGraphics.drawImage(player2.sprites[7], 128, 50, Graphics.TOP | Graphics.RIGHT);
                screenGraphics.drawString("VS", 64, 60, Graphics.TOP | Graphics.HCENTER);
            } else {
                drawWipe(pauseFade);
            }
        }

        // wipeIn true counts transitionStep up before each wipe; false counts it down to 0.
        if (wipeIn ? transitionStep++ < 8 : transitionStep-- > 0) {
            drawWipe(transitionStep);
        }
    }

    // alternating stripes sliding in from both sides
    private void drawWipe(int num) {
        // Stripes are 5 pixels high in 32 rows, even rows sliding in from the left and odd ones
        // from the right, each num * (128 / (8 - num)) long: 18 at num 1, 75 at 3, 128 or more
        // from 4. num must stay below 8, where the divisor reaches zero.
        this.stripeWidth = 128 / (8 - num);
        for (int i = 0; i < 32; ++i) {
            if (i % 2 == 0) {
                screenGraphics.fillRect(0, i * rowHeight, num * stripeWidth, rowHeight);
            } else {
                screenGraphics.fillRect(128 - num * stripeWidth,
                    i * rowHeight, num * stripeWidth, rowHeight);
            }
        }
    }

    private void drawMenuScreen() {
        // Title image over a black top strip.
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.fillRect(0, 0, 128, 20);
        screenGraphics.drawImage(titleImage, 64, 0, Graphics.TOP | Graphics.HCENTER);

        if (screenId == 11) {
            // The title prompt blinks 5 frames on and 5 off.
            if (frameCount % 10 < 5) {
                TextRenderer.draw("Press Any Key", 64, 64, 1, 1);
            }
        } else {
            // blinkOffset runs 0, 1, 2, 1 over 8 frames, two frames each, widening the frame
            // around the selected item by that much on each side.
            this.blinkOffset = frameCount % 8 / 2 == 0 ? 0 : frameCount % 8 / 2 == 2 ? 2 : (frameCount % 8 / 2 == 1 || frameCount % 8 / 2 == 3) ? 1 : blinkOffset;
            this.textWidth = TextRenderer.measure(menuItems[menuIndex], 2);

            drawFrame(((128 - this.textWidth) >> 1) - this.blinkOffset, 92, this.textWidth + this.blinkOffset * 2);
            // The item text is clipped to a box around its centre so it stays inside the frame.
            TextRenderer.drawClipped(menuItems[menuIndex], 64, 100, 2, 1, 64 - this.textWidth,
                95, this.textWidth * 2, 116);
        }
    }

    private void drawFrame(int nX, int nY, int nWidth) {
        // Panel of the given width, with side image 0 ending at nX and side image 1 starting at nX
        // + nWidth, so the caps sit just outside it.
        drawPanel(nX, nY, nWidth, sideImages[0].getHeight() - 1);
        screenGraphics.drawImage(sideImages[0], nX, nY, Graphics.TOP | Graphics.RIGHT);
        screenGraphics.drawImage(sideImages[1], nX + nWidth, nY, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawPanel(int x, int y, int w, int h) {
        // Black fill of h + 1 rows with coloured lines mirrored from top and bottom at 1, 2, 4, 6
        // and 8 pixels in.
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.fillRect(x, y, w, h + 1);

        screenGraphics.setColor(161, 162, 169);
        screenGraphics.fillRect(x, y + 1, w, 1);
        screenGraphics.fillRect(x, y + h - 1, w, 1);

        screenGraphics.setColor(0, 167, 214);
        screenGraphics.fillRect(x, y + 2, w, 1);
        screenGraphics.fillRect(x, y + h - 2, w, 1);

        screenGraphics.setColor(98, 101, 113);
        screenGraphics.fillRect(x, y + 4, w, 1);
        screenGraphics.fillRect(x, y + h - 4, w, 1);

        screenGraphics.fillRect(x, y + 8, w, 1);
        screenGraphics.fillRect(x, y + h - 8, w, 1);

        screenGraphics.setColor(201, 202, 205);
        screenGraphics.fillRect(x, y + 6, w, 1);
        screenGraphics.fillRect(x, y + h - 6, w, 1);
    }

    private void drawHallOfFame() {
        // Nested gradient from black toward red-orange at the centre of the 103-pixel area below y
        // 25.
        drawGradientBar(screenGraphics, 0, 25, 128, 103, 40, 0, "0|0|0|255|50|0|&");

        if (silverImages != null) {
            // The header is drawn as two halves meeting at x 64.
            screenGraphics.drawImage(silverImages[0], 64, 0, Graphics.TOP | Graphics.RIGHT);
            screenGraphics.drawImage(silverImages[1], 64, 0, Graphics.TOP | Graphics.LEFT);
        }

        this.blinkOffset = frameCount % 8 / 2 == 0 ? 0 : frameCount % 8 / 2 == 2 ? 2 : (frameCount % 8 / 2 == 1 || frameCount % 8 / 2 == 3) ? 1 : this.blinkOffset;

        // The title bar appears only once input is enabled, after the reveal transition.
        if (inputEnabled) {
            screenGraphics.setColor(0, 0, 0);
            screenGraphics.fillRect(0, 6, 128, TextRenderer.lineHeight + 4);
            TextRenderer.draw("HALL OF FAME", 64, 10, 2, 1);
        }

        TextRenderer.draw("Highest Score", 64, 44, 2, 1);
        TextRenderer.draw("Your Score", 64, 79, 2, 1);
        // Scores blink on frames where frameCount % 4 is 2 or 3: values[0] is the highest,
        // values[1] the player's.
        if (frameCount % 4 > 1) {
            TextRenderer.draw("" + scores.values[0], 64, 59, 1, 1);
            TextRenderer.draw("" + scores.values[1], 64, 94, 1, 1);
        }
    }

    // word-wrapped message followed by the configured e-mail address
    private static void drawWrappedText(String s) {
        // Text is cut into lines of up to 20 characters at the last space. An email longer than 20
        // characters is split at its last space, if it has one, and at '@', so the '@' part starts
        // the final line.
        int length = s.length();
        // Lines start at y 41 and are 11 apart, with 16 before the e-mail. A 30-character text
        // whose last space before index 20 is at 17 draws 0..16 at y 41, the rest from 18 at y 52,
        // then the e-mail from y 68.
        int y = 41;
        String email;
        int emailLength;
        try {
            // Reads the "email" application property; a failure leaves an empty address.
            email = midlet.getAppProperty("email");
            emailLength = email.length();
        } catch (Exception ex) {
            email = "";
            emailLength = 0;
        }

        try {
            int pos = 0;
            int emailStart = 0;

            while (pos < length) {
                int next;
                if (pos + 20 < length) {
                    // lastIndexOf searches back from pos + 20, so a line ends at the last space
                    // within the next 21 characters and the space itself is skipped.
                    int space = s.lastIndexOf(' ', pos + 20);
                    TextRenderer.draw(s.substring(pos, space), 64, y, 1, 1);
                    next = space + 1;
                } else {
                    TextRenderer.draw(s.substring(pos), 64, y, 1, 1);
                    y += 16;
                    String tail;
                    if (emailLength > 20) {
                        int split = email.lastIndexOf(' ');
                        // When the part after the last space (or the whole address, since split is
                        // -1 without a space) is still over 20 characters, the text before that
                        // space gets its own line and the rest is split again at '@'.
                        if (emailLength - split > 20) {
                            if (split >= 0) {
                                TextRenderer.draw(email.substring(emailStart, split), 64, y, 1, 1);
                                y += 11;
                            }
                            emailStart = split + 1;
                            split = email.lastIndexOf('@');
                        }
                        TextRenderer.draw(email.substring(emailStart, split), 64, y, 1, 1);
                        y += 11;
                        tail = email.substring(split);
                    } else {
                        // Addresses of 20 characters or fewer go on one line.
                        tail = email;
                    }
                    TextRenderer.draw(tail, 64, y, 1, 1);
                    next = length;
                }
                pos = next;
                y += 11;
            }

            // An exception from substring, as when no space or '@' is found, is caught and ends
            // the drawing.
            screenGraphics.setClip(0, 0, 128, 128);
        } catch (Exception ex) {
        }
    }

    // colorMap: "r|g|b|r2|g2|b2|" start and end colours
    private void drawGradientBar(Graphics graphics, int x, int y, int width, int height, int numColorStrips,
                                int align, String colorMap)
    {
        // Parses colorMap up to its sixth '|': the first three numbers are the start colour, the
        // next three become per-strip steps, and anything after (such as the trailing "&" in the
        // calls here) is ignored.
        String temp = "";
        int[] startColors = new int[6];
        int[] colorSteps = new int[3];
        int colorIndex = 0;
        int index = 0;

        while (colorIndex != 6) {
            if (colorMap.charAt(index) == '|') {
                if (colorIndex >= 3) {
                    // Step = (end - start) / strip count, where the nested mode (align 0) uses
                    // half the strips; 0 to 255 over 40 strips gives 255 / 20 = 12.
                    colorSteps[colorIndex - 3] = (Short.parseShort(temp) - startColors[colorIndex - 3]) / (align == 0 ? numColorStrips / 2 : numColorStrips);
                } else {
                    startColors[colorIndex] = Short.parseShort(temp);
                }
                temp = "";
                colorIndex++;
            } else {
                temp = temp + colorMap.charAt(index);
            }
            index++;
        }

        int segmentStep;
        if (align == 0) {
            // Strip spacing for height 103 and 40 strips: nested mode gives 103 / 40 + 2 / 40 = 2,
            // stacked mode 2 + 1 = 3 because a remainder rounds up.
            segmentStep = height / numColorStrips + height / numColorStrips / numColorStrips;
        } else {
            segmentStep = height / numColorStrips + (height % numColorStrips > 0 ? 1 : 0);
        }

        graphics.setClip(x, y, width, height);
        int segmentPosition = 0;
        for (int i = 0; i < (align == 0 ? numColorStrips / 2 : numColorStrips); i++) {
            graphics.setColor(startColors[0] + (i * colorSteps[0]),
                startColors[1] + (i * colorSteps[1]),
                startColors[2] + (i * colorSteps[2]));
            if (align == 0) {
                // Nested mode draws shrinking rectangles trimmed by segmentPosition at top and
                // bottom, so the last colour ends in the middle; strip 19 with spacing 2 covers y
                // 63 to 89 at red 228.
                screenGraphics.fillRect(x, y + segmentPosition, width, height - segmentPosition * 2);
            } else {
                screenGraphics.fillRect(x, y + segmentPosition, width, segmentStep);
            }
            segmentPosition += segmentStep;
        }
        graphics.setClip(0, 0, 128, 128);
    }

    private void drawCharacterSelect() {
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.fillRect(0, 0, 128, 128);
        // 17 bands from y 50, each 9 pixels lower and 1 taller than the last; green stops rising
        // at 50 while red climbs to 255.
        int green = 0,
            red = 34,
            tileHeight = 10,
            firstLineY = 50;

        for (int i = 0; i < 17; ++i) {
            green += 4;
            if (green >= 50) {
                green = 50;
            }
            red += 13;
            screenGraphics.setColor(red, green, 0);
            screenGraphics.fillRect(0, firstLineY + i * tileHeight - i, 128, tileHeight + i);
        }
        if (silverImages != null) {
            screenGraphics.drawImage(silverImages[0], 64, 0, Graphics.TOP | Graphics.RIGHT);
            screenGraphics.drawImage(silverImages[1], 64, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (bgBottomImages != null) {
            screenGraphics.drawImage(bgBottomImages[0], 64, 93, Graphics.TOP | Graphics.RIGHT);
            screenGraphics.drawImage(bgBottomImages[1], 64, 93, Graphics.TOP | Graphics.LEFT);
        }
        // titleY moves 9 per paint only in the first 10 frames with input enabled: from -86 it
        // takes 10 steps (-77 ... -5, 4), and the overshoot is clamped to 0 just after drawing.
        // Keys are accepted only at 0.
        if (frameCount < 10 && inputEnabled && titleY < 0) {
            titleY += 9;
        }
        if (frameImages != null) {
            screenGraphics.drawImage(frameImages[0], 64, titleY + 12, Graphics.TOP | Graphics.RIGHT);
            screenGraphics.drawImage(frameImages[1], 62, titleY + 12, Graphics.TOP | Graphics.LEFT);
        }
        if (titleY > 0) {
            titleY = 0;
        }
        // Portraits and the name appear from frame 13; portrait i uses row i / 2.
        if (frameCount > 12 && inputEnabled) {
            for (int i = 0; i < 5; i++) {
                screenGraphics.drawImage(portraits[i],
                    portraitX[i],
                    portraitY[i / 2], Graphics.BOTTOM | Graphics.HCENTER);
            }

            if (redImages != null) { // blinking frame around the selection
                for (int i = 0; i < 5; i++) {
                    // The red frame blinks on frames where frameCount % 6 is 3 to 5, in two halves
                    // meeting 1 pixel left of the portrait centre.
                    if (i == this.selectedCharacter && frameCount % 6 > 2) {
                        screenGraphics.drawImage(redImages[0], portraitX[i] - 1,
                            portraitY[i / 2] + 8, Graphics.BOTTOM | Graphics.RIGHT);
                        screenGraphics.drawImage(redImages[1], portraitX[i] - 1,
                            portraitY[i / 2] + 8, Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
            }
            TextRenderer.draw(characterNames[selectedCharacter], 64, 106, 2, 1);
        }
    }

    private void drawMessageScreen() {
        // Errors are wrapped and followed by the e-mail address; other text is one centred line.
        if (showError) {
            drawWrappedText(statusMessage);
        } else {
            TextRenderer.draw(statusMessage, 64, 59, 1, 1);
        }
    }

    private void drawHelpScreen() {
        drawGradientBar(screenGraphics, 0, 25, 128, 103, 40, 0, "0|0|0|255|50|0|&");
        if (silverImages != null) {
            screenGraphics.drawImage(silverImages[0], 64, 0, Graphics.TOP | Graphics.RIGHT);
            screenGraphics.drawImage(silverImages[1], 64, 0, Graphics.TOP | Graphics.LEFT);
        }
        this.blinkOffset = frameCount % 8 / 2 == 0 ? 0 : frameCount % 8 / 2 == 2 ? 2 : (frameCount % 8 / 2 == 1 || frameCount % 8 / 2 == 3) ? 1 : this.blinkOffset;

        if (inputEnabled) {
            screenGraphics.setColor(0, 0, 0);
            screenGraphics.fillRect(0, 6, 128, TextRenderer.lineHeight + 4);

            TextRenderer.draw(screenId == 42 ? "ABOUT" : "HELP",
                64, 10, 2, 1);
        }

        int endLine = -helpScroll / 11 + 6;
        if (endLine > helpLines.length) {
            endLine = helpLines.length;
        }

        for (int i = -helpScroll / 11; i < endLine; ++i) {
            if (11 * i + helpScroll >= 0 && 11 * i + helpScroll <= 66) {
                if (i == 0 || !helpLines[i - 1].equals("")) {
                    TextRenderer.draw(helpLines[i], 10,
                    40 + 11 * i + helpScroll,
                    1, 0);
                } else {
                    // a line after an empty line is a heading
                    TextRenderer.draw(helpLines[i], 7,
                    38 + 11 * i + helpScroll - 1,
                                    1, 0);
                }
            }
        }

        // The down arrow shows while lines remain below, otherwise the up arrow shows if scrolled;
        // both bob by frameCount % 3.
        if (5 - helpScroll / 11 < helpLines.length - 1) {
            screenGraphics.drawImage(arrowImages[0],
            60,
            117 - frameCount % 3, Graphics.TOP | Graphics.LEFT);
        } else if (helpScroll < 0) {
            screenGraphics.drawImage(arrowImages[1],
            60,
            117 - frameCount % 3, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawLoadingScreen() {
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.fillRect(0, 0, 128, 128);

        // "Loading" with one to three dots cycling with frameCount; screen 33 shows "Connecting"
        // the same way.
        if (screenId == 31) {
            screenGraphics.setColor(0xffff00);
            screenGraphics.drawString("Loading", 64, 64, Graphics.TOP | Graphics.HCENTER);

            screenGraphics.drawString(" " + (frameCount % 3 == 0 ? "." :
                    frameCount % 3 == 1
                    ? ".." : "..."), 86,
                64, Graphics.TOP | Graphics.LEFT);
        }

        if (screenId == 33) {
            TextRenderer.draw("Connecting", 64, 64, 1, 1);
            TextRenderer.draw(" " + (frameCount % 3 == 0 ? "." :
                    frameCount % 3 == 1
                    ? ".." :
                    "..."), 94,
                64, 1,
                0);
        }
    }

    private static void drawLogoScreen() {
        // White screen with the logo centred vertically around y 64.
        screenGraphics.setColor(255, 255, 255);
        screenGraphics.fillRect(0, 0, 128, 128);
        screenGraphics.drawImage(companyLogo, 64, 64 -
            (companyLogo.getHeight() / 2), Graphics.TOP | Graphics.HCENTER);
    }

    private void handleMenuKey(int key) {
        int gameAction = 0;
        // getGameAction throws IllegalArgumentException for codes that are not valid keys, so -6
        // and -7 are handled by their raw value only.
        if (key != -6 && key != -7) {
            gameAction = getGameAction(key);
        }

        // On the title screen any key opens the menu.
        if (screenId == 11) {
            beginTransition(12);
        } else if (gameAction == FIRE || key == KEY_NUM5 || key == -6) {
            if (menuIndex == 0) {
                tournamentMode = false;
                beginTransition(70);
            } else if (menuIndex == 1) {
                tournamentMode = true;
                beginTransition(70);
            } else if (menuIndex == 2) {
                beginTransition(50);
            } else if (menuIndex == 3) {
                toggleSound();
                repaint();
            } else if (menuIndex == 4) {
                beginTransition(41);
            } else if (menuIndex == 5) {
                beginTransition(42);
            } else {
                beginTransition(20);
            }
        } else if (gameAction == DOWN || key == KEY_NUM6 || gameAction == UP ||
                 key == KEY_NUM2 ||
                 gameAction == LEFT || key == KEY_NUM4 || gameAction == RIGHT ||
                key == KEY_NUM8) {
            // Up, left, 2 and 4 move back and the other listed keys move forward, wrapping at both
            // ends; input is then locked until menuAnim counts down.
            if (gameAction == UP || gameAction == LEFT || key == KEY_NUM2 ||
              key == KEY_NUM4) {
                --menuIndex;
                if (menuIndex < 0) {
                    menuIndex = (byte) (menuItems.length - 1);
                }
                this.menuAnim = 8;
            } else {
                ++menuIndex;
                if (menuIndex > menuItems.length - 1) {
                    menuIndex = 0;
                }
                this.menuAnim = 8;
            }

            inputEnabled = false;
            repaint();
            serviceRepaints();
        }
    }

    private void handleHighScoreKey(int key) {
        if (key != -6 && key != -7) {
            getGameAction(key);
        }

        // While an error is shown, any key first dismisses it and restores the local table; only
        // -7 leaves.
        if (showError) {
            showError = false;
            rankings = scores.table;
        } else if (key == -7) {
            beginTransition(12);
        }
    }

    private void handleHelpKey(int key) {
        if (key == -7) {
            beginTransition(12);
        } else {
            int gameAction = 0;
            if (key != -6 && key != -7) {
                gameAction = getGameAction(key);
            }
            if (gameAction == DOWN || key == KEY_NUM8) {
                // Scrolls by 55 pixels (five lines) while lines remain below, and back up while
                // scrolled.
                if (6 - helpScroll / 11 < helpLines.length) {
                    helpScroll -= 55;
                }
            } else if ((gameAction == UP) || (key == KEY_NUM2)) {
                if (helpScroll < 0) {
                    helpScroll += 55;
                }
            }
            repaint();
            serviceRepaints();
        }
    }

    private void handleCharacterKey(int key) {
        int gameAction = 0;
        if (key != -6 && key != -7) {
            gameAction = getGameAction(key);
        }
        // Keys are ignored until the frame has slid into place (titleY 0).
        if (titleY == 0) {
            if (key == -7) {
                beginTransition(12);
            } else if (key == -6 || gameAction == FIRE) {
                player1Index = selectedCharacter + 1;
                if (!tournamentMode) {
                    // An exhibition opponent is random; a clash with player 1 moves the pick p to
                    // 1 + (p + 1) % 5, so 3 becomes 5 and 5 becomes 2, never p itself.
                    int pick = 1 + Math.abs(random.nextInt() % 5);
                    player2Index = pick == player1Index ? 1 + (pick + 1) % 5 : pick;
                } else {
                    // A tournament starts against character 1, or 2 when the player is 1;
                    // startMatch climbs from there.
                    player2Index = player1Index == 1 ? 2 : 1;
                }
                beginTransition(90);
            } else if (gameAction == LEFT || key == KEY_NUM4) {
                --selectedCharacter;
                if (selectedCharacter < 0) {
                    selectedCharacter = 4;
                }
            } else if (gameAction == RIGHT || key == KEY_NUM6) {
                ++selectedCharacter;
                if (selectedCharacter > 4) {
                    selectedCharacter = 0;
                }
            }
        }
    }

    private void handleFightKey(int key) {
        // Key -6 toggles pause: pausing resets pauseFade to 0 so the overlay wipes in over 8
        // paints, resuming starts it at 8 so it wipes out.
        if (key == -6) {
            removeMenuCommands();
            if (pauseState == 0) {
                pauseFade = 0;
                suspended = true;
                pauseState = 1;
                paused = true;
                addCommand(midlet.cmdPause);
                addCommand(midlet.cmdResume);
            } else {
                suspended = false;
                pauseFade = 8;
                pauseState = 0;
                addCommand(midlet.cmdFight);
            }
            repaint();
            serviceRepaints();
        } else if (key == -7) {
            // Key -7 works only while paused; in a tournament the score so far is saved before
            // returning to the menu.
            if (pauseState > 0) {
                if (tournamentMode) {
                    scores.lastScore = totalScore;
                    scores.submit(totalScore, rankings);
                }
                beginTransition(12);
            }
        } else if (!roundOver && pauseState == 0 && frameCount >= 110 && hitStun <= 3) {
            int gameAction = 0;
            if (key != -6 && key != -7) {
                gameAction = getGameAction(key);
            }

            // Most keys act from a grounded state 6; in a jump (state 9) only FIRE or 5 acts,
            // giving action 10.
            if (player1.state == 6 && player1.y == groundY ||
                (key == KEY_NUM5 || gameAction == FIRE) && player1.state == 9) {
                // Presses are counted in holdFrames for keyReleased.
                if (holdFrames == 0) {
                    holdFrames = 1;
                } else if (holdFrames > 0) {
                    ++holdFrames;
                }
                keyReleased = false;

                // The bindings match the help text: 1 and 3 jump 5 pixels (only at hitStun 0), 5
                // punches, 2 evades, 4 and 6 walk 6 pixels, 0 starts the special at full power and
                // 8 the projectile from 11 power.
                if (key == KEY_NUM1 && hitStun == 0) {
                    player1.setAction(9);
                    player1.move(-5, 0);
                } else if (key == KEY_NUM5 || gameAction == FIRE) {
                    player1.setAction(player1.state == 9 ? 10 : 0);
                } else if (key == KEY_NUM3 && hitStun == 0) {
                    player1.setAction(9);
                    player1.move(5, 0);
                } else if (key == KEY_NUM2) {
                    player1.setAction(2);
                } else if (gameAction == LEFT || key == KEY_NUM4) {
                    // blocking when the opponent attacks from the front
                    if ((player2.state == 0 || player2.state == 10 ||
                        player2.state == 7) && player1.facing == 0) {
                        player1.setAction(1);
                        player1.lastFacing = player1.facing;
                        return;
                    }
                    player1.setAction(8);
                    player1.move(-6, 0);
                } else if (gameAction == RIGHT || key == KEY_NUM6) {
                    // Blocking on the right side also gives 1 power, which the left-side block
                    // does not.
                    if ((player2.state == 0 || player2.state == 10 ||
                        player2.state == 7) && player1.facing == 1) {
                        player1.setAction(1);
                        player1.power++;
                        player1.lastFacing = player1.facing;
                        return;
                    }
                    player1.setAction(8);
                    player1.move(6, 0);
                } else if (key == KEY_NUM0) {
                    if (player1.power == 35) {
                        distance = Math.abs(player1.x - player2.x);
                        player1.setAction(7);
                        // moveTarget is the offset from player 1 to player 2, extended by player
                        // 2's body offset.
                        moveTarget = computeMoveTarget(player2.x, player1.x, player2.attackBox[0]);
                    }
                } else if (key == KEY_NUM8) {
                    if (player1.power >= 11) {
                        player1.setAction(13);
                        moveTarget = computeMoveTarget(player2.x, player1.x, player2.attackBox[0]);
                    }
                }
            } else if (player1.state == 3 && player2.state != 7 &&
                     player2.state != 13 && player1.y == groundY &&
                     player1.airTime == 0) {
                // After being hit on the ground, 7 or 9 counters, unless player 2 is in state 7 or
                // 13.
                if (key == KEY_NUM7 || key == KEY_NUM9) {
                    player1.setAction(12);
                }
            }
        }
    }

    private void handleKeyRepeat(int key) {
        if (!roundOver && pauseState == 0 && frameCount > 60 && key != -6 && key != -7) {
            getGameAction(key);
        }
    }

    private void handleKeyRelease(int key) {
        if (key != -6 && key != -7) {
            getGameAction(key);
        }
    }

    // offset from one position to another, extended by shift away from it
    private static int computeMoveTarget(int to, int from, int shift) {
        // The result is to - from, pushed further by shift in the same direction: to 80, from 50,
        // shift 5 gives 35, and to 20, from 50 gives -35; equal positions count as positive.
        int move = to - from;
        if (move < 0) {
            return move - shift;
        }
        return move + shift;
    }

    public final void run() {}
}
