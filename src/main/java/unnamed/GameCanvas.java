/*
 * Runs a fixed 240x320 game screen as a state machine keyed by the integer field state. A
 * background thread calls run about every 100 ms to advance logic and repaint, while the platform
 * calls paint, keyPressed and keyReleased on its own thread. Every screen change passes through
 * state 10, where run first frees the resources of the screen named by nextState and then loads
 * the one named by nextScreen, bumping progress so paint can animate the loading text. The play
 * screen shares the static level and the item, portal, effect and monster vectors with other
 * classes, and those classes request tile and enemy images lazily through loadCellImages and
 * loadEnemyImages. Before the menu opens, the title screen needs collected to reach required
 * through repeated dataStore.send calls on a separate thread, with collected persisted in the
 * record store "sms" and the reached stage in "soul".
 */
package unnamed;

import game.util.GameUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * run is the game loop that start() launches on gameThread; it keeps going until quit becomes true
 * and then calls destroy().
 */
public final class GameCanvas extends Canvas implements Runnable {

    private CatMidlet midlet;
    private Thread gameThread;
    /**
     * Set from keyPressed on the title screen or the menu; run checks it once per frame, so the
     * loop ends after the frame that is in progress.
     */
    private boolean quit = false;
    /**
     * Values handled here: 5 title, 10 loading, 30 play, 40 game over, 45 and 55 (no drawing of
     * their own), 50 win, 60 menu, 70 paused, 90 message sending. paint, keyPressed, keyReleased
     * and run each switch on it.
     */
    public int state;
    /**
     * Width and height of the fixed 240x320 area that TileMap and Sprite lay out against.
     */
    public final int w = 240;
    public final int h = 320;
    /**
     * Screen being left: state 10 unloads its resources. Pausing stores 30 here, so unpausing
     * returns to play, and menu item 0 reads it as the screen to go back to.
     */
    private int nextState;
    /**
     * Screen that state 10 loads and then makes current; it is read only by run in state 10.
     */
    private int nextScreen;
    /**
     * Level index that loadMap receives. advanceStage stops raising it at 3, and hints only show
     * at stage 0.
     */
    public int stage;
    /**
     * Submenu of state 60: 0 main list, 1 sound toggle, 2 help pages, 3 new-game or saved-game
     * choice.
     */
    private int menuState;
    /**
     * 0..4 on the main list, where 0 can only be reached while loadSaved is true; 5 and 6 on the
     * new-or-saved choice of menuState 3.
     */
    public int menuIndex;
    public final Font font = Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Held-key bitmask written by keyPressed and keyReleased in play: 1024 (bit 10), 2048 (bit
     * 11), 4096 (bit 12) and 8192 (bit 13). isKeyHeld takes the bit position, not the mask.
     */
    public int keyFlags = 0;
    private Image logoImage;
    private Image backImage;
    private Image confirmImage;
    private Image angleImage;
    private Image[] menuImages;
    private Image overImage;
    private Image winImage;
    private Image headImage;
    private Image hpImage;
    private int helpPage = 0;
    /**
     * Shared by the menu help pages (wrapped from /help.bin at 200 px) and the stage-0 hint box
     * (wrapped by showHint at 235 px). Whichever wrote last decides what drawHelp and the help
     * page show.
     */
    public String[] helpLines;
    private int helpPageCount;
    /**
     * Vertical spacing of help and hint lines: font height plus 2 px. With a 12 px font, six help
     * lines take 84 px starting at y 50.
     */
    private final int lineHeight = this.font.getHeight() + 2;
    private Random random;
    private int frameCounter;
    /**
     * Loading tick counter. Every load or unload step bumps it and repaints, paint in state 10
     * turns progress % 4 into one of four dot counts, and run resets it to 0 after each
     * transition.
     */
    private int progress;
    /**
     * True when play was left for the menu with the left soft key. Unloading then keeps the level
     * and entity vectors, menu index 0 becomes reachable, and the next loadGameResources reloads
     * only images. loseLife, advanceStage, game over and win clear it.
     */
    private boolean loadSaved = false;
    private boolean soundOn = true;
    /**
     * MIDI player created by initMusic on each entry to play and closed by unloadGameResources;
     * null before the first game and after leaving play.
     */
    private Player player;
    private RecordStore recordStore;
    /**
     * Static, so classes that only hold a TileMap can reach the current map. loadGameResources and
     * unloadGameResources release it and replace it.
     */
    public static TileMap level;
    public Player2 hero;
    /**
     * Indexed by showHint; the nine entries give valid indexes 0..8.
     */
    private final String[] hintTexts = {
            "左右方向或数字46控制移动",
            "上方向或数字2垂直跳跃",
            "数字13控制斜向跳跃",
            "上下方向或数字58控制爬梯子",
            "站在某些地方按上或数字2会转到其它地点",
            "直立行走无能为力时试试下方向或数字8",
            "按上方向或数字2即可站立起来",
            "选择键或数字5用于攻击",
            "右软键查看任务并暂停游戏"
    };
    /**
     * Set by showHint and cleared by any play key press or by a fresh level load. drawHelp shows
     * the box only while it is true and stage is 0.
     */
    private boolean hintVisible = false;
    /**
     * items, portals and effects are drawn as Sprite, and only effects are also stepped each frame
     * in run; monsters holds Monster objects, which run updates and paint draws.
     */
    public Vector items = new Vector();
    public Vector portals = new Vector();
    public Vector effects = new Vector();
    public Vector monsters = new Vector();
    /**
     * cellNImages is filled by loadCellImages(N) and cleared by unloadCellImages. Most kinds hold
     * one image; kinds 13 and 14 hold two and kind 15 holds three.
     */
    public Image[] cell1Images;
    public Image[] cell2Images;
    public Image[] cell3Images;
    public Image[] cell4Images;
    public Image[] cell5Images;
    public Image[] cell6Images;
    public Image[] cell7Images;
    public Image[] cell8Images;
    public Image[] cell9Images;
    public Image[] cell10Images;
    public Image[] cell12Images;
    public Image[] cell13Images;
    public Image[] cell14Images;
    public Image[] cell15Images;
    public Image[] cell11Images;
    public Image[] cell16Images;
    public Image[] cell17Images;
    /**
     * Each of these is built from its .bin resource the first time loadEnemyImages is called with
     * kinds 1..5, and unloadEnemies sets each back to null.
     */
    public game.action.Sprite mouseEnemies;
    public game.action.Sprite batEnemies;
    public game.action.Sprite spiderEnemies;
    public game.action.Sprite dogEnemies;
    public game.action.Sprite catEnemies;
    /**
     * Digit strip read by drawNumber, which shows each digit through a 10x13 clip window.
     */
    private Image numImage;
    private Image closeImage;
    /**
     * Title-screen badge: index 1 is drawn once collected has reached required, index 0 before
     * that.
     */
    Image[] moneyImages;
    /**
     * Built from "/game.png" in the constructor; getCount(100) gives required and send(100, n,
     * true) is called once per missing unit.
     */
    game.Billing dataStore;
    /**
     * Count of successful sends. It is stored as a single byte in the "sms" record store, so it
     * survives restarts.
     */
    byte collected;
    /**
     * Target for collected; the title screen opens the menu only when collected >= required.
     */
    int required;
    /**
     * Read by the send thread before each send: when true, the loop stops and the screen goes back
     * to state 5.
     */
    boolean stopLoading;

    /**
     * Starts on the title screen (state 5). dataStore must exist before required is read from it,
     * and loadCollected then restores the saved count so a returning user does not send again.
     */
    public GameCanvas(CatMidlet app) {
        this.midlet = app;
        this.setFullScreenMode(true);
        this.random = new Random();
        this.hero = new Player2(this);
        this.state = 5;
        this.nextState = 0;
        this.nextScreen = 0;
        this.frameCounter = 0;
        this.progress = 0;
        this.loadLogo();
        this.angleImage = GameUtil.loadPng("/angle.png");
        this.dataStore = new game.Billing(this.midlet, "/game.png");
        this.required = this.dataStore.getCount(100);
        this.loadCollected();
    }

    /**
     * Draws the text four times, offset one pixel left, up, right and down, in outerColor, then
     * once in place in innerColor, which leaves a one-pixel outline around the glyphs.
     */
    private static void drawOutlinedString(Graphics g, String s, int x, int y, int a, int outerColor, int innerColor) {
        g.setColor(outerColor);
        g.drawString(s, x - 1, y, a);
        g.drawString(s, x, y - 1, a);
        g.drawString(s, x + 1, y, a);
        g.drawString(s, x, y + 1, a);
        g.setColor(innerColor);
        g.drawString(s, x, y, a);
    }

    /**
     * Launches run on a new thread; it returns at once.
     */
    public final void start() {
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * Hiding the canvas during play pauses it: state 70 with nextState 30, so the right soft key
     * later resumes play. Music stops in any state.
     */
    protected final void hideNotify() {
        if (this.state == 30) {
            this.state = 70;
            this.nextState = 30;
        }
        if (this.soundOn) {
            this.stopMusic();
        }
    }

    /**
     * Music does not restart while paused or on the sending screen. Unpausing in keyPressed starts
     * it instead, and playMusic still needs sound on and a prefetched player.
     */
    protected final void showNotify() {
        if (this.state != 70 && this.state != 90 && this.soundOn) {
            this.playMusic();
        }
    }

    /**
     * Called only by run after the loop exits; it asks the MIDlet to destroy itself and drops both
     * references.
     */
    private void destroy() {
        this.gameThread = null;
        try {
            this.midlet.destroyApp(true);
            this.midlet = null;
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
    }

    /**
     * The logo and both badges are needed by paint in state 5 from the first frame, so the
     * constructor loads them.
     */
    private void loadLogo() {
        this.logoImage = GameUtil.loadPng("/logo.png");
        this.moneyImages = new Image[2];
        this.moneyImages[0] = GameUtil.loadPng("/money0.png");
        this.moneyImages[1] = GameUtil.loadPng("/money1.png");
    }

    /**
     * Two progress ticks, one per released resource, which advance the loading dots.
     */
    private void unloadLogo() {
        this.logoImage = null;
        ++this.progress;
        this.repaint();
        this.moneyImages = null;
        ++this.progress;
        this.repaint();
    }

    /**
     * Loads the two menu strips, the confirm and back buttons, and the help text, with a progress
     * tick after each image. Called from run when nextScreen is 60.
     */
    private void loadMenu() {
        this.menuImages = new Image[2];
        for (int i = 0; i < this.menuImages.length; ++i) {
            this.menuImages[i] = GameUtil.loadPng("/menu" + i + ".png");
            ++this.progress;
            this.repaint();
        }
        this.confirmImage = GameUtil.loadPng("/confirm.png");
        ++this.progress;
        this.repaint();
        this.backImage = GameUtil.loadPng("/back.png");
        ++this.progress;
        this.repaint();
        // /help.bin holds one modified-UTF-8 string, which readUTF reads in full.
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/help.bin"));
        try {
            String rawHelpText = in.readUTF();
            in.close();
            // Wraps to 200 px, which fits the help panel's 20 px left margin. On IOException the
            // stack trace is printed and helpLines keeps its previous value.
            this.helpLines = GameUtil.wrapText(this.font, rawHelpText, 200);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // helpPageCount is the last page index, not the count. For example, 14 lines give 13/6 =
        // 2, so pages 0..2, shown as "n/3".
        this.helpPageCount = (this.helpLines.length - 1) / 6;
        // Resets the blink and timer counter, so the game-over and win countdowns start from 0 the
        // next time.
        this.frameCounter = 0;
    }

    /**
     * Four progress ticks. helpLines is cleared too, so play later only shows hint text that
     * showHint has written.
     */
    private void unloadMenu() {
        this.menuImages = null;
        ++this.progress;
        this.repaint();
        this.confirmImage = null;
        ++this.progress;
        this.repaint();
        this.backImage = null;
        ++this.progress;
        this.repaint();
        this.helpLines = null;
        ++this.progress;
        this.repaint();
    }

    /**
     * Builds the play screen. With loadSaved set, the existing entities and level are kept, and
     * each entity only reloads its images, one progress tick per entity. Otherwise all vectors are
     * emptied and stage's map is loaded fresh.
     */
    private void loadGameResources() {
        // A new MIDI player is created on every entry to play; unloadGameResources closes it on
        // exit. Keys are cleared so a bit held from before cannot move the hero.
        this.initMusic();
        this.clearKeys();
        ++this.progress;
        this.repaint();
        this.headImage = GameUtil.loadPng("/head.png");
        this.hpImage = GameUtil.loadPng("/hp.png");
        this.numImage = GameUtil.loadPng("/num.png");
        this.closeImage = GameUtil.loadPng("/X.png");
        ++this.progress;
        this.repaint();
        // A fresh start empties all four vectors and replaces the map; a resumed game keeps them
        // and only asks each entity to reload its images.
        if (!this.loadSaved) {
            this.items.removeAllElements();
            this.portals.removeAllElements();
            this.effects.removeAllElements();
            this.monsters.removeAllElements();
            // Null on the first game and after any unload that was not a resume; non-null here
            // only when the previous exit kept the map.
            if (level != null) {
                level.release();
                level = null;
                ++this.progress;
                this.repaint();
            }
            level = new TileMap(this);
            level.loadMap(this.stage);
            ++this.progress;
            this.repaint();
            // hero.reset() runs after loadMap so the player starts against the new map.
            this.hero.reset();
            // A hint left showing by the last game would draw the emptied helpLines.
            this.hintVisible = false;
        } else {
            // One progress tick per entity, so a resume with many entities animates the dots more
            // than a fresh load does.
            for (int i = 0; i < this.items.size(); ++i) {
                Sprite item = (Sprite) this.items.elementAt(i);
                item.reloadImages();
                ++this.progress;
                this.repaint();
            }
            for (int i = 0; i < this.portals.size(); ++i) {
                Sprite portal = (Sprite) this.portals.elementAt(i);
                portal.reloadImages();
                ++this.progress;
                this.repaint();
            }
            for (int i = 0; i < this.effects.size(); ++i) {
                Sprite effect = (Sprite) this.effects.elementAt(i);
                effect.reloadImages();
                ++this.progress;
                this.repaint();
            }
            for (int i = 0; i < this.monsters.size(); ++i) {
                Monster monster = (Monster) this.monsters.elementAt(i);
                monster.reloadImages();
                ++this.progress;
                this.repaint();
            }
        }
    }

    /**
     * Always drops the music, HUD images, tile images and enemy sprites, because loading play
     * reloads them on demand. The map and entities are dropped only when the game is not being
     * resumed.
     */
    private void unloadGameResources() {
        this.stopMusic();
        this.closeMusic();
        this.headImage = null;
        this.closeImage = null;
        this.numImage = null;
        ++this.progress;
        this.repaint();
        this.clearKeys();
        // Tile and enemy images are freed even on resume; the entities' reloadImages calls in
        // loadGameResources bring back what each needs.
        this.unloadCellImages();
        this.unloadEnemies();
        // level must be non-null here. Every path into play without loadSaved builds it in
        // loadGameResources.
        if (!this.loadSaved) {
            this.items.removeAllElements();
            this.portals.removeAllElements();
            this.effects.removeAllElements();
            this.monsters.removeAllElements();
            level.release();
            level = null;
            ++this.progress;
            this.repaint();
        }
    }

    /**
     * Loads one tile image group on first request; a repeated request returns without a progress
     * tick. Kinds outside 1..17 are ignored. For example, the first loadCellImages(13) loads two
     * images and adds one tick, and the second call returns at once.
     */
    public final void loadCellImages(int kind) {
        switch (kind) {
            case 1:
                if (this.cell1Images == null) {
                    this.cell1Images = new Image[1];
                    this.cell1Images[0] = GameUtil.loadPng("/cell/1.png");
                } else {
                    return;
                }
                break;
            case 2:
                if (this.cell2Images == null) {
                    this.cell2Images = new Image[1];
                    this.cell2Images[0] = GameUtil.loadPng("/cell/2.png");
                } else {
                    return;
                }
                break;
            case 3:
                if (this.cell3Images == null) {
                    this.cell3Images = new Image[1];
                    this.cell3Images[0] = GameUtil.loadPng("/cell/3.png");
                } else {
                    return;
                }
                break;
            case 4:
                if (this.cell4Images == null) {
                    this.cell4Images = new Image[1];
                    this.cell4Images[0] = GameUtil.loadPng("/cell/4.png");
                } else {
                    return;
                }
                break;
            case 5:
                if (this.cell5Images == null) {
                    this.cell5Images = new Image[1];
                    this.cell5Images[0] = GameUtil.loadPng("/cell/5.png");
                } else {
                    return;
                }
                break;
            case 6:
                if (this.cell6Images == null) {
                    this.cell6Images = new Image[1];
                    this.cell6Images[0] = GameUtil.loadPng("/cell/6.png");
                } else {
                    return;
                }
                break;
            case 7:
                if (this.cell7Images == null) {
                    this.cell7Images = new Image[1];
                    this.cell7Images[0] = GameUtil.loadPng("/cell/7.png");
                } else {
                    return;
                }
                break;
            case 8:
                if (this.cell8Images == null) {
                    this.cell8Images = new Image[1];
                    this.cell8Images[0] = GameUtil.loadPng("/cell/8.png");
                } else {
                    return;
                }
                break;
            case 9:
                if (this.cell9Images == null) {
                    this.cell9Images = new Image[1];
                    this.cell9Images[0] = GameUtil.loadPng("/cell/9.png");
                } else {
                    return;
                }
                break;
            case 10:
                if (this.cell10Images == null) {
                    this.cell10Images = new Image[1];
                    this.cell10Images[0] = GameUtil.loadPng("/cell/10.png");
                } else {
                    return;
                }
                break;
            case 11:
                if (this.cell11Images == null) {
                    this.cell11Images = new Image[1];
                    this.cell11Images[0] = GameUtil.loadPng("/cell/11.png");
                } else {
                    return;
                }
                break;
            case 12:
                if (this.cell12Images == null) {
                    this.cell12Images = new Image[1];
                    this.cell12Images[0] = GameUtil.loadPng("/cell/12.png");
                } else {
                    return;
                }
                break;
            case 13:
                if (this.cell13Images == null) {
                    this.cell13Images = new Image[2];
                    this.cell13Images[0] = GameUtil.loadPng("/cell/13.png");
                    this.cell13Images[1] = GameUtil.loadPng("/cell/tan.png");
                } else {
                    return;
                }
                break;
            case 14:
                if (this.cell14Images == null) {
                    this.cell14Images = new Image[2];
                    this.cell14Images[0] = GameUtil.loadPng("/cell/14.png");
                    this.cell14Images[1] = GameUtil.loadPng("/cell/fire.png");
                } else {
                    return;
                }
                break;
            case 15:
                if (this.cell15Images == null) {
                    this.cell15Images = new Image[3];
                    this.cell15Images[0] = GameUtil.loadPng("/cell/15.png");
                    this.cell15Images[1] = GameUtil.loadPng("/cell/pa2.png");
                    this.cell15Images[2] = GameUtil.loadPng("/cell/pa3.png");
                } else {
                    return;
                }
                break;
            // Kind 16 picks its image by stage 0..3. For any other stage the slot stays null.
            // Unlike the other kinds it counts progress itself and then returns. drawHud draws
            // this image and itemCount whenever the array exists.
            case 16:
                if (this.cell16Images == null) {
                    this.cell16Images = new Image[1];
                    switch (this.stage) {
                        case 0:
                            this.cell16Images[0] = GameUtil.loadPng("/cell/22.png");
                            break;
                        case 1:
                            this.cell16Images[0] = GameUtil.loadPng("/cell/f1.png");
                            break;
                        case 2:
                            this.cell16Images[0] = GameUtil.loadPng("/cell/f3.png");
                            break;
                        case 3:
                            this.cell16Images[0] = GameUtil.loadPng("/cell/f2.png");
                    }
                    ++this.progress;
                    this.repaint();
                }
                // Kind 16 returns here whether or not it loaded, so the shared tick after the
                // switch is not applied twice.
                return;
            case 17:
                if (this.cell17Images == null) {
                    this.cell17Images = new Image[1];
                    this.cell17Images[0] = GameUtil.loadPng("/cell/23.png");
                } else {
                    return;
                }
                break;
            // Unknown kinds return before the tick, so progress only counts real loads.
            default:
                return;
        }
        // Shared tick for kinds 1..15 and 17 that did load.
        ++this.progress;
        this.repaint();
    }

    /**
     * Three progress ticks, grouped roughly five or six arrays per tick. Any later loadCellImages
     * call loads again because its array is null.
     */
    private void unloadCellImages() {
        this.cell2Images = null;
        this.cell1Images = null;
        this.cell3Images = null;
        this.cell4Images = null;
        this.cell5Images = null;
        ++this.progress;
        this.repaint();
        this.cell6Images = null;
        this.cell7Images = null;
        this.cell8Images = null;
        this.cell9Images = null;
        this.cell10Images = null;
        ++this.progress;
        this.repaint();
        this.cell12Images = null;
        this.cell13Images = null;
        this.cell14Images = null;
        this.cell15Images = null;
        this.cell16Images = null;
        this.cell17Images = null;
        ++this.progress;
        this.repaint();
    }

    /**
     * Same lazy pattern as loadCellImages: kinds 1..5 each map to one enemy sprite, an already
     * loaded kind returns without a tick, and other kinds are ignored.
     */
    public final void loadEnemyImages(int kind) {
        switch (kind) {
            case 1:
                if (this.mouseEnemies == null) {
                    this.mouseEnemies = new game.action.Sprite("/enemy/mouse.bin");
                } else {
                    return;
                }
                break;
            case 2:
                if (this.batEnemies == null) {
                    this.batEnemies = new game.action.Sprite("/enemy/bat.bin");
                } else {
                    return;
                }
                break;
            case 3:
                if (this.spiderEnemies == null) {
                    this.spiderEnemies = new game.action.Sprite("/enemy/spider.bin");
                } else {
                    return;
                }
                break;
            case 4:
                if (this.dogEnemies == null) {
                    this.dogEnemies = new game.action.Sprite("/enemy/dog.bin");
                } else {
                    return;
                }
                break;
            case 5:
                if (this.catEnemies == null) {
                    this.catEnemies = new game.action.Sprite("/enemy/cat.bin");
                } else {
                    return;
                }
                break;
            default:
                return;
        }
        ++this.progress;
        this.repaint();
    }

    /**
     * One progress tick per enemy slot, five in all, whether or not the slot was loaded.
     */
    private void unloadEnemies() {
        this.mouseEnemies = null;
        ++this.progress;
        this.repaint();
        this.batEnemies = null;
        ++this.progress;
        this.repaint();
        this.spiderEnemies = null;
        ++this.progress;
        this.repaint();
        this.dogEnemies = null;
        ++this.progress;
        this.repaint();
        this.catEnemies = null;
        ++this.progress;
        this.repaint();
    }

    /**
     * The remainder of nextInt by bound lies in -(bound-1)..bound-1 and abs folds it into
     * 0..bound-1. For example, nextInt = -17 and bound = 5 give -17 % 5 = -2, so 2. A bound of 0
     * throws ArithmeticException.
     */
    public final int nextRandom(int bound) {
        return Math.abs(this.random.nextInt() % bound);
    }

    /**
     * Clears the 240x320 area to white, draws the current state's screen, then greys out whatever
     * the real display has beyond 240x320.
     */
    protected final void paint(Graphics g) {
        g.setFont(this.font);
        // The clip is reset because drawing code changes it; drawNumber, drawMenu and the menu
        // headers all set narrow clips.
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 240, 320);
        switch (this.state) {
            case 5:
                g.drawImage(this.logoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                // frameCounter runs 0..60 in run, so the prompt is hidden on multiples of 3 and
                // shows two frames out of three, which makes it blink.
                if (this.frameCounter % 3 != 0) {
                    drawOutlinedString(g, "按任意键确定", 120, 160, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFF, 0);
                    drawOutlinedString(g, "开启无限乐趣", 120, 160, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0);
                }
                // Both values are compared as ints; collected is a byte and never goes past what
                // the send loop reaches.
                if (this.collected >= this.required) {
                    g.drawImage(this.moneyImages[1], 0, 320, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    g.drawImage(this.moneyImages[0], 0, 320, Graphics.BOTTOM | Graphics.LEFT);
                }
                break;
            case 10:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xFFFFFF);
                // progress % 4 picks three to six dots. For example, progress 6 gives 6 % 4 = 2
                // and five dots.
                switch (this.progress % 4) {
                    case 0:
                        g.drawString("读取中...", 75, 80, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 1:
                        g.drawString("读取中....", 75, 80, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 2:
                        g.drawString("读取中.....", 75, 80, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 3:
                        g.drawString("读取中......", 75, 80, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 30:
                // Draw order is map and sprites, then monsters, then hero, then HUD and hint, so
                // later items sit on top.
                this.drawSprites(g);
                for (int i = 0; i < this.monsters.size(); ++i) {
                    ((Monster) this.monsters.elementAt(i)).draw(g);
                }
                this.hero.draw(g);
                this.drawHud(g);
                this.drawHelp(g);
                break;
            case 40:
                // overImage is null from entry to play until run loads it, so a black fill stands
                // in during that gap.
                if (this.overImage != null) {
                    g.drawImage(this.overImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                }
                g.setColor(0xFF0000);
                g.drawString("GAME OVER", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            case 50:
                g.drawImage(this.winImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawOutlinedString(g, "YOU WIN", 120, 160, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFF00, 0xFF0000);
                break;
            case 70:
                this.drawSprites(g);
                // At stage 24 the paused screen leaves out monsters; in play they are always
                // drawn.
                if (this.stage != 24) {
                    for (int i = 0; i < this.monsters.size(); ++i) {
                        ((Monster) this.monsters.elementAt(i)).draw(g);
                    }
                }
                this.hero.draw(g);
                drawOutlinedString(g, "游戏暂停中", 120, 160, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFF00, 0xFF0000);
                this.drawHud(g);
                break;
            case 90:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xFFFFFF);
                // Shows how many sends remain. For example, required 3 and collected 1 show 2.
                g.drawString("系统将" + (this.required - this.collected) + "次发送文", 120, 80, Graphics.TOP | Graphics.HCENTER);
                g.drawString("字短信，请连续按", 120, 110, Graphics.TOP | Graphics.HCENTER);
                g.drawString("确定键，即可开始", 120, 140, Graphics.TOP | Graphics.HCENTER);
                g.drawString("精彩游戏！", 120, 170, Graphics.TOP | Graphics.HCENTER);
                break;
            case 60:
                switch (this.menuState) {
                    case 0:
                        this.drawMenu(g);
                        break;
                    case 1:
                        this.drawPanel(g, 0, 0, 240, 320);
                        // A 57x15 window at (92, 5) shows one slice of menuImages[1]. Drawing the
                        // strip at x -192 puts its column 284 at the window's left edge.
                        g.setClip(92, 5, 57, 15);
                        g.drawImage(this.menuImages[1], -192, 5, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, 240, 320);
                        g.setColor(0xFFFF00);
                        if (this.soundOn) {
                            g.drawString("声音　　开", 120, 120, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            g.drawString("声音　　关", 120, 120, Graphics.TOP | Graphics.HCENTER);
                        }
                        g.drawImage(this.confirmImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 2:
                        this.drawPanel(g, 0, 0, 240, 320);
                        g.setClip(92, 5, 57, 15);
                        g.drawImage(this.menuImages[1], -22, 5, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, 240, 320);
                        g.setColor(0xFFFFFF);
                        for (int j = this.helpPage * 6, i = 0; i < 6 && j + i < this.helpLines.length; ++i) {
                            g.drawString(this.helpLines[i + j], 20, 50 + this.lineHeight * i, 0);
                        }
                        // Shown one-based: page index 0..helpPageCount becomes 1..helpPageCount+1.
                        g.drawString((this.helpPage + 1) + "/" + (this.helpPageCount + 1), 220, 270, Graphics.BOTTOM | Graphics.RIGHT);
                        g.drawImage(this.confirmImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawImage(this.backImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
                        break;
                    case 3:
                        this.drawPanel(g, 0, 0, 240, 320);
                        g.setColor(0xFFFFFF);
                        g.drawString("开始新游戏", 120, 100, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("读取自动存档", 120, 150, Graphics.TOP | Graphics.HCENTER);
                        g.setColor(0xFFFF00);
                        // Both labels are first drawn white, then the selected one is drawn again
                        // in yellow on top.
                        switch (this.menuIndex) {
                            case 5:
                                g.drawString("开始新游戏", 120, 100, Graphics.TOP | Graphics.HCENTER);
                                break;
                            case 6:
                                g.drawString("读取自动存档", 120, 150, Graphics.TOP | Graphics.HCENTER);
                        }
                        break;
                }
                break;
        }
        // Grey bands cover the area right of x 240 and below y 320 on larger displays. On a
        // 240x320 display both rectangles have zero size.
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0xAAAAAA);
        g.fillRect(0, 320, this.getWidth(), this.getHeight() - 320);
        g.fillRect(240, 0, this.getWidth() - 240, 320);
    }

    /**
     * Five rows at y 60, 90, 120, 150 and 180. The selected row shows a 57x15 slice of
     * menuImages[1] at x 92, and the others show 49x13 slices of menuImages[0] at x 96. The row at
     * y 60 (resume) is drawn only when loadSaved is true. Each slice is chosen by the image's x
     * offset.
     */
    private void drawMenu(Graphics g) {
        this.drawPanel(g, 0, 0, 240, 320);
        // menuIndex decides which row gets the highlighted strip; the other rows repeat the same
        // offsets in every case.
        switch (this.menuIndex) {
            case 0:
                // For example, row 90 unselected draws menuImages[0] at x 47 inside a clip
                // starting at 96, which shows strip columns 49 to 97.
                g.setClip(92, 60, 57, 15);
                g.drawImage(this.menuImages[1], 35, 60, Graphics.TOP | Graphics.LEFT);
                g.setClip(96, 90, 49, 13);
                g.drawImage(this.menuImages[0], 47, 90, Graphics.TOP | Graphics.LEFT);
                g.setClip(96, 120, 49, 13);
                g.drawImage(this.menuImages[0], -50, 120, Graphics.TOP | Graphics.LEFT);
                g.setClip(96, 150, 49, 13);
                g.drawImage(this.menuImages[0], 96, 150, Graphics.TOP | Graphics.LEFT);
                g.setClip(96, 180, 49, 13);
                g.drawImage(this.menuImages[0], -148, 180, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                g.setClip(92, 90, 57, 15);
                g.drawImage(this.menuImages[1], 92, 90, Graphics.TOP | Graphics.LEFT);
                // Without loadSaved the resume row is left blank, which matches keyPressed never
                // letting menuIndex reach 0 in that case.
                if (this.loadSaved) {
                    g.setClip(96, 60, 49, 13);
                    g.drawImage(this.menuImages[0], -1, 60, Graphics.TOP | Graphics.LEFT);
                }
                g.setClip(96, 120, 49, 13);
                g.drawImage(this.menuImages[0], -50, 120, Graphics.TOP | Graphics.LEFT);
                g.setClip(96, 150, 49, 13);
                g.drawImage(this.menuImages[0], 96, 150, Graphics.TOP | Graphics.LEFT);
                g.setClip(96, 180, 49, 13);
                g.drawImage(this.menuImages[0], -148, 180, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.setClip(92, 120, 57, 15);
                g.drawImage(this.menuImages[1], -192, 120, Graphics.TOP | Graphics.LEFT);
                if (this.loadSaved) {
                    g.setClip(96, 60, 49, 13);
                    g.drawImage(this.menuImages[0], -1, 60, Graphics.TOP | Graphics.LEFT);
                }
                g.setClip(96, 90, 49, 13);
                g.drawImage(this.menuImages[0], 47, 90, Graphics.TOP | Graphics.LEFT);
                g.setClip(96, 150, 49, 13);
                g.drawImage(this.menuImages[0], 96, 150, Graphics.TOP | Graphics.LEFT);
                g.setClip(96, 180, 49, 13);
                g.drawImage(this.menuImages[0], -148, 180, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                g.setClip(92, 150, 57, 15);
                g.drawImage(this.menuImages[1], -22, 150, Graphics.TOP | Graphics.LEFT);
                if (this.loadSaved) {
                    g.setClip(96, 60, 49, 13);
                    g.drawImage(this.menuImages[0], -1, 60, Graphics.TOP | Graphics.LEFT);
                }
                g.setClip(96, 90, 49, 13);
                g.drawImage(this.menuImages[0], 47, 90, Graphics.TOP | Graphics.LEFT);
                g.setClip(96, 120, 49, 13);
                g.drawImage(this.menuImages[0], -50, 120, Graphics.TOP | Graphics.LEFT);
                g.setClip(96, 180, 49, 13);
                g.drawImage(this.menuImages[0], -148, 180, Graphics.TOP | Graphics.LEFT);
                break;
            case 4:
                g.setClip(92, 180, 57, 15);
                g.drawImage(this.menuImages[1], -135, 180, Graphics.TOP | Graphics.LEFT);
                if (this.loadSaved) {
                    g.setClip(96, 60, 49, 13);
                    g.drawImage(this.menuImages[0], -1, 60, Graphics.TOP | Graphics.LEFT);
                }
                g.setClip(96, 90, 49, 13);
                g.drawImage(this.menuImages[0], 47, 90, Graphics.TOP | Graphics.LEFT);
                g.setClip(96, 120, 49, 13);
                g.drawImage(this.menuImages[0], -50, 120, Graphics.TOP | Graphics.LEFT);
                g.setClip(96, 150, 49, 13);
                g.drawImage(this.menuImages[0], 96, 150, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Order sets the layering: map, then items, effects, portals. Monsters and the hero are painted
     * afterwards by the caller.
     */
    private void drawSprites(Graphics g) {
        // The map is painted first and fills the background under every sprite.
        level.paint(g);
        for (int i = 0; i < this.items.size(); ++i) {
            Sprite item = (Sprite) this.items.elementAt(i);
            item.draw(g);
        }
        for (int i = 0; i < this.effects.size(); ++i) {
            Sprite effect = (Sprite) this.effects.elementAt(i);
            effect.draw(g);
        }
        for (int i = 0; i < this.portals.size(); ++i) {
            Sprite portal = (Sprite) this.portals.elementAt(i);
            portal.draw(g);
        }
    }

    private void drawHud(Graphics g) {
        // Head icon, cross icon and hero.tries sit at the bottom-left; the digits end at x 40.
        g.drawImage(this.headImage, 0, 300, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.closeImage, 20, 307, Graphics.TOP | Graphics.LEFT);
        this.drawNumber(g, this.hero.tries, 30, 307);
        // The collectible counter appears only once loadCellImages(16) has created the array, so
        // stages that never request kind 16 show no counter.
        if (this.cell16Images != null) {
            g.drawImage(this.cell16Images[0], 185, 320, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(this.closeImage, 205, 307, Graphics.TOP | Graphics.LEFT);
            this.drawNumber(g, this.hero.itemCount, 228, 307);
        }
        // One hp icon per life from the top-left. For example, icons 12 px wide and 3 lives go at
        // x 0, 12 and 24.
        for (int i = 0; i < this.hero.lives; ++i) {
            g.drawImage(this.hpImage, i * this.hpImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        }
        // The pause overlay adds two lines of text in a black band at the bottom, above the HUD
        // icons drawn earlier.
        if (this.state == 70) {
            g.setColor(0);
            g.fillRect(0, 320 - this.lineHeight * 2, 240, this.lineHeight * 2);
            g.setColor(0xFFFF00);
            g.drawString("收集散落的物品", 120, 320 - this.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawString("（共30个）", 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private void drawHelp(Graphics g) {
        // helpLines must hold the hint text here; loadGameResources clears hintVisible on a fresh
        // level so a stale value is not drawn.
        if (this.stage == 0 && this.hintVisible) {
            // The box grows upward from the bottom edge. For example, 2 lines at lineHeight 14
            // start at y 292.
            int totalHeight = this.helpLines.length * this.lineHeight;
            g.setColor(0);
            g.fillRect(0, 320 - totalHeight, 240, totalHeight);
            g.setColor(0xFFFFFF);
            for (int i = 0; i < this.helpLines.length; ++i) {
                g.drawString(this.helpLines[i], 0, 320 - totalHeight + this.lineHeight * i, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void showHint(int index) {
        // Out-of-range indexes and any stage other than 0 are ignored, so callers may call it
        // freely.
        if (index < 0 || index > this.hintTexts.length - 1 || this.stage != 0) {
            return;
        }
        // Wraps to 235 px, nearly the full width, because drawHelp draws at x 0 without a margin.
        this.helpLines = GameUtil.wrapText(this.font, this.hintTexts[index], 235);
        this.hintVisible = true;
    }

    /**
     * Draws value right to left, one digit per 10 px column ending at x+10. Each 10x13 clip window
     * shows the strip shifted so that digit d's column d*10 lines up. For example, 27 at x 30
     * draws 7 with the strip at -40 and then 2 at column x 20 with the strip at 0.
     */
    private void drawNumber(Graphics g, int value, int x, int y) {
        int i = 0;
        int remainder = 0;
        // A do-while, so a value of 0 still draws one "0".
        do {
            remainder = value % 10;
            value /= 10;
            g.setClip(x - i * 10, y, 10, 13);
            g.drawImage(this.numImage, x - i * 10 - remainder * 10, y, Graphics.TOP | Graphics.LEFT);
            ++i;
        } while (value > 0);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Dispatches by state. Each direction accepts a negative code, a small positive code and a
     * digit key, and the soft and fire keys accept several codes as well.
     */
    protected final void keyPressed(int keyCode) {
        switch (this.state) {
            case 5:
                switch (keyCode) {
                    case -7:
                    case 22:
                        this.quit = true;
                        return;
                    default:
                        // When the runtime reports more than 6291456 bytes (6 MiB) of total
                        // memory, any key on the title screen is ignored.
                        if (Runtime.getRuntime().totalMemory() > 6291456L) {
                            return;
                        }
                        // Once enough units are collected, a key goes straight to loading the
                        // menu, with the title screen's resources unloaded first.
                        if (this.collected >= this.required) {
                            this.nextState = 5;
                            this.state = 10;
                            this.nextScreen = 60;
                        } else {
                            // Sends run on their own thread so the UI can paint state 90. Each
                            // success bumps collected and persists it at once, so a partial run
                            // resumes from where it stopped. Any failure ends the loop through the
                            // catch. The state then returns to 5 unless the target was reached.
                            // State 90 is set first, so a thread that finishes at once is not
                            // overwritten by it.
                            this.state = 90;
                            new Thread() {
                                // Declared synchronized on the anonymous thread object; it does
                                // not lock the canvas, and saveCollected takes the canvas lock on
                                // its own.
                                public final synchronized void run() {
                                    try {
                                        int i = 0;
                                        while (GameCanvas.this.collected < GameCanvas.this.required) {
                                            if (GameCanvas.this.stopLoading) {
                                                break;
                                            }
                                            // Asks for unit collected+1; the counter moves only
                                            // after a confirmed success.
                                            boolean success = GameCanvas.this.dataStore.send(100, GameCanvas.this.collected + 1, true);
                                            if (!success) {
                                                // Any failed send leaves the loop through the empty
                                                // catch, so the check below decides the screen.
                                                throw new Exception();
                                            }
                                            ++GameCanvas.this.collected;
                                            GameCanvas.this.saveCollected();
                                        }
                                    } catch (Exception e2) {
                                    }
                                    // stopLoading wins over a reached target; otherwise the
                                    // outcome depends only on the final count.
                                    if (GameCanvas.this.stopLoading || GameCanvas.this.collected < GameCanvas.this.required) {
                                        GameCanvas.this.state = 5;
                                    } else {
                                        GameCanvas.this.nextState = 5;
                                        GameCanvas.this.state = 10;
                                        GameCanvas.this.nextScreen = 60;
                                        GameCanvas.this.frameCounter = 0;
                                    }
                                }
                            }.start();
                        }
                        // Then falls through into case 10, which returns, so state 5 never reaches
                        // the play handling.
                        this.frameCounter = 0;
                }
            // Key presses are ignored while loading.
            case 10:
                return;
            case 30:
                // Any key hides the hint, and the same key is also handled normally below.
                if (this.hintVisible && keyCode != 0) {
                    this.hintVisible = false;
                }
                switch (keyCode) {
                    // Pause: music stops and nextState 30 tells the pause handler where to return.
                    case -7:
                    case 22:
                        this.stopMusic();
                        this.nextState = 30;
                        this.state = 70;
                        break;
                    case -6:
                    case 21:
                        // Leaves for the menu while keeping the game: loadSaved makes unloading
                        // keep the map and entities, and nextState 30 is what menu item 0 later
                        // returns to.
                        this.loadSaved = true;
                        this.nextState = 30;
                        this.state = 10;
                        this.nextScreen = 60;
                        break;
                    // Fire keys attack at once; attack is not held as a flag.
                    case -5:
                    case 20:
                    case KEY_NUM5:
                        this.hero.attack();
                        break;
                    case -4:
                    case 5:
                    case KEY_NUM6:
                        // Horizontal movement is only held as a bit here; the game reads it
                        // through isKeyHeld and keyReleased clears it.
                        this.keyFlags |= 4096;
                        break;
                    case -3:
                    case 2:
                    case KEY_NUM4:
                        this.keyFlags |= 1024;
                        break;
                    case -2:
                    case 6:
                    case KEY_NUM8:
                        // Down sets the held bit only while hero.mode is 3; in any other mode it
                        // is a one-shot pressDown.
                        if (this.hero.mode != 3) {
                            this.hero.pressDown();
                            break;
                        }
                        this.keyFlags |= 8192;
                        break;
                    case -1:
                    case 1:
                    case KEY_NUM2:
                        // In modes 3 and 4, up is held as a bit; otherwise it first tries a portal
                        // and only jumps through pressUp when usePortal returns false.
                        if (this.hero.mode == 3 || this.hero.mode == 4) {
                            this.keyFlags |= 2048;
                            break;
                        }
                        if (this.hero.usePortal()) {
                            break;
                        }
                        this.hero.pressUp();
                        break;
                    // Diagonal jumps exist only on digit keys 1 and 3 and have no held state.
                    case KEY_NUM1:
                        this.hero.jumpLeft();
                        break;
                    case KEY_NUM3:
                        this.hero.jumpRight();
                }
                break;
            case 40:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 20:
                    case 21:
                    case KEY_NUM5:
                        // Setting the counter to 40 makes run's >= 40 check pass on its next
                        // frame, which skips the rest of the game-over wait.
                        this.frameCounter = 40;
                }
                break;
            // No keys are handled in state 45.
            case 45:
                break;
            case 50:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 20:
                    case 21:
                    case KEY_NUM5:
                        // Same shortcut for the win screen's 50-frame wait.
                        this.frameCounter = 50;
                }
                break;
            case 55:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 20:
                    case 21:
                    case KEY_NUM5:
                        this.frameCounter = 50;
                }
                break;
            // Fire and soft keys act on the item, directions move the highlight, and each submenu
            // handles its own keys.
            case 60:
                switch (this.menuState) {
                    case 0:
                        switch (keyCode) {
                            case -6:
                            case -5:
                            case 20:
                            case 21:
                            case KEY_NUM5:
                                switch (this.menuIndex) {
                                    case 0:
                                        // Resume: the screen to go back to is the nextState left
                                        // by the soft-key exit (30), and the menu becomes the
                                        // screen to unload. loadSaved is still true, so the map
                                        // and entities are reused.
                                        this.nextScreen = this.nextState;
                                        this.nextState = 60;
                                        this.state = 10;
                                        break;
                                    case 1:
                                        // If a "soul" store exists, the player chooses between a
                                        // new game and the saved stage instead of starting at
                                        // once.
                                        if (GameCanvas.hasRecord("soul")) {
                                            this.menuState = 3;
                                            this.menuIndex = 6;
                                            return;
                                        }
                                        // New game with no save: stage 0, three tries, fresh
                                        // level.
                                        this.loadSaved = false;
                                        this.hero.tries = 3;
                                        this.stage = 0;
                                        this.nextState = 60;
                                        this.state = 10;
                                        this.nextScreen = 30;
                                        break;
                                    case 2:
                                        this.menuState = 1;
                                        break;
                                    case 3:
                                        this.menuState = 2;
                                        break;
                                    case 4:
                                        this.quit = true;
                                }
                                break;
                            case -4:
                            case -2:
                            case 5:
                            case 6:
                            case KEY_NUM6:
                            case KEY_NUM8:
                                // Wraps within 0..4 with loadSaved and within 1..4 without it. For
                                // example, without loadSaved, 4 goes to 5 and wraps to 1.
                                ++this.menuIndex;
                                if (this.loadSaved) {
                                    if (this.menuIndex > 4) {
                                        this.menuIndex = 0;
                                    }
                                } else if (this.menuIndex > 4) {
                                    this.menuIndex = 1;
                                }
                                break;
                            case -3:
                            case -1:
                            case 1:
                            case 2:
                            case KEY_NUM2:
                            case KEY_NUM4:
                                // Mirror of the downward wrap: without loadSaved, 1 goes to 0 and
                                // wraps to 4.
                                --this.menuIndex;
                                if (this.loadSaved) {
                                    if (this.menuIndex < 0) {
                                        this.menuIndex = 4;
                                    }
                                } else if (this.menuIndex < 1) {
                                    this.menuIndex = 4;
                                }
                        }
                        break;
                    case 1:
                        switch (keyCode) {
                            case -6:
                            case -5:
                            case 20:
                            case 21:
                            case KEY_NUM5:
                                this.menuState = 0;
                                break;
                            case -4:
                            case -3:
                            case -2:
                            case -1:
                            case 1:
                            case 2:
                            case 5:
                            case 6:
                            case KEY_NUM2:
                            case KEY_NUM4:
                            case KEY_NUM6:
                            case KEY_NUM8:
                                // Only the flag changes here; music itself is started or stopped
                                // later through playMusic and stopMusic checks.
                                this.soundOn = !this.soundOn;
                        }
                        break;
                    case 2:
                        switch (keyCode) {
                            case -7:
                            case -6:
                            case 21:
                            case 22:
                                // Leaving help resets the page so it opens at page 1 next time.
                                this.menuState = 0;
                                this.helpPage = 0;
                                break;
                            case -4:
                            case -2:
                            case 5:
                            case 6:
                            case KEY_NUM6:
                            case KEY_NUM8:
                                // Pages wrap around: after the last index comes 0, and before 0
                                // comes helpPageCount.
                                ++this.helpPage;
                                if (this.helpPage > this.helpPageCount) {
                                    this.helpPage = 0;
                                }
                                break;
                            case -3:
                            case -1:
                            case 1:
                            case 2:
                            case KEY_NUM2:
                            case KEY_NUM4:
                                --this.helpPage;
                                if (this.helpPage < 0) {
                                    this.helpPage = this.helpPageCount;
                                }
                        }
                        break;
                    case 3:
                        switch (keyCode) {
                            case -7:
                            case 22:
                                this.menuState = 0;
                                this.menuIndex = 1;
                                break;
                            case -6:
                            case -5:
                            case 20:
                            case 21:
                            case KEY_NUM5:
                                switch (this.menuIndex) {
                                    case 5:
                                        this.loadSaved = false;
                                        this.stage = 0;
                                        this.hero.tries = 3;
                                        break;
                                    case 6:
                                        this.loadSaved = false;
                                        this.hero.tries = 3;
                                        // Both choices reset tries to 3; the saved choice also
                                        // reads stage from "soul", and a failed read leaves stage
                                        // as it was.
                                        this.loadProgress();
                                        break;
                                    default:
                                        return;
                                }
                                // Shared exit of both choices: the menu is unloaded and play loads
                                // fresh, because loadSaved was just cleared.
                                this.nextState = 60;
                                this.state = 10;
                                this.nextScreen = 30;
                                break;
                            case -2:
                            case 6:
                            case KEY_NUM8:
                                ++this.menuIndex;
                                // Only two choices, so indexes 5 and 6 alternate either way.
                                if (this.menuIndex > 6) {
                                    this.menuIndex = 5;
                                }
                                break;
                            case -1:
                            case 1:
                            case KEY_NUM2:
                                --this.menuIndex;
                                if (this.menuIndex < 5) {
                                    this.menuIndex = 6;
                                }
                        }
                        break;
                }
                break;
            case 70:
                switch (keyCode) {
                    case -7:
                    case 22:
                        // Music restarts before play resumes; playMusic skips it when sound is
                        // off.
                        this.playMusic();
                        // Keys released while paused were not seen, so none stays held.
                        this.clearKeys();
                        // Returns to the state saved at pause time, 30 in all the pause paths
                        // shown here.
                        this.state = this.nextState;
                        break;
                }
                break;
            case 90:
                break;
            default:
                break;
        }
    }

    /**
     * Clears held bits only in play. A key released in any other state leaves its bit set, which
     * is why clearKeys runs on resume and on loading play.
     */
    protected final void keyReleased(int keyCode) {
        switch (this.state) {
            case 5:
                break;
            case 10:
                break;
            case 30:
                // Each group clears the same bit that keyPressed set for it, so press and release
                // must stay paired.
                switch (keyCode) {
                    case -4:
                    case 5:
                    case KEY_NUM6:
                        this.keyFlags &= ~4096;
                        break;
                    case -3:
                    case 2:
                    case KEY_NUM4:
                        this.keyFlags &= ~1024;
                        break;
                    case -2:
                    case 6:
                    case KEY_NUM8:
                        this.keyFlags &= ~8192;
                        break;
                    case -1:
                    case 1:
                    case KEY_NUM2:
                        this.keyFlags &= ~2048;
                }
                break;
            case 90:
                break;
            default:
                break;
        }
    }

    /**
     * Tests bit position flag of keyFlags. For example, isKeyHeld(12) is true while 4096 is set,
     * and isKeyHeld(4096) would shift by 4096 & 31 = 0 and test bit 0.
     */
    public final boolean isKeyHeld(int flag) {
        return (this.keyFlags >>> flag & 1) == 1;
    }

    /**
     * Drops all held bits at once.
     */
    private void clearKeys() {
        this.keyFlags = 0;
    }

    /**
     * hero.tries counts the tries left. At 0 or less the game goes to game
     * over through loading, otherwise the player respawns.
     */
    public final void loseLife() {
        // Cleared so that the reload after game over frees the map and entities instead of keeping
        // them.
        this.loadSaved = false;
        --this.hero.tries;
        if (this.hero.tries <= 0) {
            this.nextState = 30;
            this.state = 10;
            this.nextScreen = 40;
        } else {
            this.hero.resetKeepingItemCount();
        }
    }

    /**
     * Moves to the next stage or, after stage 3, to the win screen. Either way play is unloaded
     * through state 10 with loadSaved cleared, so the map and entities are rebuilt.
     */
    public final void advanceStage() {
        this.loadSaved = false;
        // Only stages 0..2 advance; at stage 3 the branch below shows the win screen and stage
        // stays 3.
        if (this.stage < 3) {
            ++this.stage;
            // Saved before the reload, so the "soul" record already holds the new stage if the
            // game is quit during loading.
            this.saveProgress();
            this.nextState = 30;
            this.state = 10;
            this.nextScreen = 30;
        } else {
            this.nextState = 30;
            this.state = 10;
            this.nextScreen = 50;
        }
    }

    /**
     * One iteration is one frame: update by state, repaint, then sleep out the rest of 100 ms. The
     * loop ends when quit is set, and the MIDlet is destroyed afterwards.
     */
    public final void run() {
        while (!this.quit) {
            long delta = 0L;
            long start = System.currentTimeMillis();
            switch (this.state) {
                case 5:
                    // Cycles 0..60 for the title prompt's blink.
                    if (this.frameCounter < 60) {
                        ++this.frameCounter;
                    } else {
                        this.frameCounter = 0;
                    }
                    break;
                case 10:
                    // Unloads the screen being left before loading the next, so both screens'
                    // images are never held at once.
                    switch (this.nextState) {
                        case 5:
                            this.unloadLogo();
                            break;
                        case 30:
                            this.unloadGameResources();
                            break;
                        case 40:
                            this.overImage = null;
                            ++this.progress;
                            this.repaint();
                            break;
                        case 50:
                            this.winImage = null;
                            ++this.progress;
                            this.repaint();
                            break;
                        case 60:
                            this.unloadMenu();
                    }
                    // Each case sets state itself, so a nextScreen without a case leaves state at
                    // 10 and the loop reloads again next frame.
                    switch (this.nextScreen) {
                        case 30:
                            this.loadGameResources();
                            // Music starts only after every resource is loaded; it was created by
                            // initMusic inside loadGameResources.
                            this.playMusic();
                            this.state = 30;
                            break;
                        case 40:
                            this.overImage = GameUtil.loadPng("/over.png");
                            this.state = 40;
                            break;
                        case 45:
                            this.state = 45;
                            break;
                        case 50:
                            this.winImage = GameUtil.loadPng("/win.png");
                            this.state = 50;
                            break;
                        case 55:
                            this.state = 55;
                            break;
                        case 60:
                            this.loadMenu();
                            this.state = 60;
                            this.menuState = 0;
                            // The highlight starts on resume when a game is kept, otherwise on the
                            // new-game item.
                            this.menuIndex = this.loadSaved ? 0 : 1;
                    }
                    // Reset after both halves, so each transition's dot animation starts from the
                    // same point.
                    this.progress = 0;
                    break;
                case 30:
                    // Effects act first, then monsters, then the hero, each once per frame.
                    for (int i = 0; i < this.effects.size(); ++i) {
                        Sprite effect = (Sprite) this.effects.elementAt(i);
                        effect.act();
                    }
                    for (int i = 0; i < this.monsters.size(); ++i) {
                        Monster monster = (Monster) this.monsters.elementAt(i);
                        monster.update();
                    }
                    this.hero.update();
                    break;
                case 40:
                    ++this.frameCounter;
                    // Forty frames at 100 ms is about four seconds before the menu returns, unless
                    // a key sets the counter to 40 sooner.
                    if (this.frameCounter >= 40) {
                        this.loadSaved = false;
                        this.nextState = 40;
                        this.state = 10;
                        this.nextScreen = 60;
                    }
                    break;
                case 50:
                    ++this.frameCounter;
                    if (this.frameCounter >= 50) {
                        // The counter is cleared here before returning to the menu, so it starts
                        // from 0 the next time.
                        this.frameCounter = 0;
                        this.loadSaved = false;
                        this.nextState = 50;
                        this.state = 10;
                        this.nextScreen = 60;
                    }
                    break;
                case 55:
                    ++this.frameCounter;
                    // Counts 50 frames like the win screen, then goes to the win screen through
                    // loading.
                    if (this.frameCounter >= 50) {
                        this.frameCounter = 0;
                        this.nextState = 55;
                        this.state = 10;
                        this.nextScreen = 50;
                    }
                    break;
                default:
                    break;
            }
            this.repaint();
            // Sleeps only the part of 100 ms the frame did not use. For example, a 30 ms frame
            // sleeps 70 ms, and a frame of 100 ms or more starts the next at once.
            if ((delta = System.currentTimeMillis() - start) < 100L) {
                try {
                    Thread.sleep(100L - delta);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs once, after quit ends the loop.
        this.destroy();
    }

    /**
     * Writes a single int record holding the stage, capped at 3. The first save adds record 1 and
     * later saves overwrite it. Errors are printed and otherwise ignored.
     */
    private void saveProgress() {
        try {
            this.recordStore = RecordStore.openRecordStore("soul", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Capped so a stored stage is never above 3. For example, stage 4 would be written as
            // 3.
            dos.writeInt(this.stage > 3 ? 3 : this.stage);
            byte[] data = baos.toByteArray();
            if (this.recordStore.getNumRecords() == 0) {
                this.recordStore.addRecord(data, 0, data.length);
            } else {
                this.recordStore.setRecord(1, data, 0, data.length);
            }
            dos.close();
            this.recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.recordStore = null;
    }

    /**
     * Opens "soul" without creating it, so a missing store throws, the stack trace is printed and
     * stage keeps its current value.
     */
    private void loadProgress() {
        try {
            this.recordStore = RecordStore.openRecordStore("soul", false);
            // An existing but empty store counts as stage 0.
            if (this.recordStore.getNumRecords() == 0) {
                this.stage = 0;
            } else {
                byte[] data = this.recordStore.getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                this.stage = dis.readInt();
                dis.close();
            }
            this.recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.recordStore = null;
    }

    /**
     * Scans the names returned by listRecordStores from the last to the first; a null list (no
     * stores) means false.
     */
    private static boolean hasRecord(String name) {
        String[] stores;
        if ((stores = RecordStore.listRecordStores()) == null) {
            return false;
        }
        boolean found = false;
        int i = stores.length;
        while (--i >= 0) {
            if (stores[i].equals(name)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Starts only a player in the PREFETCHED state. Under MMAPI, stop moves a started player back
     * to PREFETCHED, so the same player can be paused and resumed.
     */
    private void playMusic() {
        if (!this.soundOn || this.player == null || this.player.getState() != Player.PREFETCHED) {
            return;
        }
        try {
            this.player.start();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a started player is stopped, so it is called freely from hide and pause paths.
     */
    private void stopMusic() {
        if (this.player == null || this.player.getState() != Player.STARTED) {
            return;
        }
        try {
            this.player.stop();
            // Rewinding makes the next start play from the beginning.
            this.player.setMediaTime(0L);
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates, realizes and prefetches the MIDI player from /1.mid. If any step throws, the stack
     * trace is printed and playMusic will not start a player that did not reach PREFETCHED.
     */
    private void initMusic() {
        InputStream is = this.getClass().getResourceAsStream("/1.mid");
        try {
            this.player = Manager.createPlayer(is, "audio/midi");
            this.player.realize();
            this.player.prefetch();
            // A loop count of -1 makes MMAPI repeat the track without end.
            this.player.setLoopCount(-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closing frees the player; setting it to null makes later playMusic and stopMusic calls
     * return at once.
     */
    private void closeMusic() {
        if (this.player == null) {
            return;
        }
        this.player.close();
        this.player = null;
    }

    /**
     * Only the first byte of record 1 matters. With no store or no record, accessRecordStore
     * returns null and collected stays 0.
     */
    private synchronized void loadCollected() {
        byte[] buf = GameCanvas.accessRecordStore(true, null, "sms");
        if (buf != null) {
            this.collected = buf[0];
        }
    }

  // RMS persistence: writes the current collected counter to the "sms" record store.
    public final synchronized void saveCollected() {
        GameCanvas.accessRecordStore(false, new byte[]{this.collected}, "sms");
    }

    /**
     * One helper for both directions. A load returns record 1 or null. A save deletes the store,
     * recreates it and adds the data as record 1, and returns null. Every exception is swallowed.
     */
    private static byte[] accessRecordStore(boolean isLoad, byte[] data, String storeName) {
        if (data == null && !isLoad) {
            return null;
        }
        // Deleting first means the reopened store is empty, so a save always takes the addRecord
        // branch.
        if (!isLoad) {
            try {
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception e) {
            }
        }
        byte[] result = null;
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            // A load opens with create set to true, so a missing store is created empty and the
            // method returns null.
            if (store.getNumRecords() == 0) {
                if (!isLoad) {
                    store.addRecord(data, 0, data.length);
                }
            } else if (isLoad) {
                result = store.getRecord(1);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Draws a three-line border in dark, light and dark tones, inset 9 px from each corner, over
     * an orange fill. The clip is reset at both ends because callers set narrow clips around it.
     */
    private void drawPanel(Graphics g, int x, int y, int width, int height) {
        g.setClip(0, 0, 240, 320);
        g.setColor(54, 37, 6);
        g.drawLine(x + 9, y, x + width - 9, y);
        g.drawLine(x, y + 9, x, y + height - 9);
        g.drawLine(x + width - 1, y + 9, x + width - 1, y + height - 9);
        g.drawLine(x + 9, y + height - 1, x + width - 9, y + height - 1);
        g.drawLine(x + 9, y + 2, x + width - 9, y + 2);
        g.drawLine(x + 2, y + 9, x + 2, y + height - 9);
        g.drawLine(x + width - 3, y + 9, x + width - 3, y + height - 9);
        g.drawLine(x + 9, y + height - 3, x + width - 9, y + height - 3);
        g.setColor(222, 205, 170);
        g.drawLine(x + 9, y + 1, x + width - 9, y + 1);
        g.drawLine(x + 1, y + 9, x + 1, y + height - 9);
        g.drawLine(x + width - 2, y + 9, x + width - 2, y + height - 9);
        g.drawLine(x + 9, y + height - 2, x + width - 9, y + height - 2);
        g.setColor(247, 148, 28);
        g.fillRect(x + 3, y + 3, width - 6, height - 6);
        // The same 9x9 region of angleImage is drawn at all four corners, each call passing a
        // different last argument to drawRotatedRegion.
        GameUtil.drawRotatedRegion(g, this.angleImage, x, y, 0, 0, 9, 9, 0);
        GameUtil.drawRotatedRegion(g, this.angleImage, x + width - 9, y, 0, 0, 9, 9, 5);
        GameUtil.drawRotatedRegion(g, this.angleImage, x, y + height - 9, 0, 0, 9, 9, 1);
        GameUtil.drawRotatedRegion(g, this.angleImage, x + width - 9, y + height - 9, 0, 0, 9, 9, 7);
        g.setClip(0, 0, 240, 320);
    }
}
