/*
 * Runs the player character as a state machine driven by two ints, mode and state. The press and
 * jump methods, attack, highJump, hurt and usePortal change mode, state, direction and driftX, and
 * most of them clear ready so the change is not overridden at once. update, called once per tick,
 * reads held keys only while ready, picks the sprite for the mode and state, and moves the body
 * with moveBy, which tests tile collisions through isClear. update then scrolls the view and lets
 * checkRope, checkFall and checkClimbEnd switch the mode from the tiles around the body. All tile
 * and view data is shared through the static GameCanvas.level.
 */
package unnamed;

import game.action.Animation;
import game.action.Sprite;

import javax.microedition.lcdui.Graphics;

public final class Player2 {
	
	/**
	 * Pixel position in level space; the tile code divides it by 16 (or shifts right by 4), so
	 * tiles are 16 pixels. draw subtracts the view offset from it.
	 */
	protected int posX, posY;
	
	private GameCanvas game;
	private Sprite waitAnim, walkAnim, slowWalkAnim, jumpAnim, fallAnim, ftoSAnim,
                       climbAnim, attackAnim, ropeAnim, ropeWaitAnim, injureAnim,
                       deadAnim;

	/**
	 * Frame bounds for isClear come from this field. It stays null until update sets it, and some
	 * states (dead, fall to stand, hit, crouch idle, climb idle) leave it unchanged, so probes can
	 * use an earlier sprite's frame.
	 */
	public Animation currentAnimation;
	
	public Sprite animation;
	
	protected int bodyWidth, bodyHeight;
	/**
	 * Set in update from direction: 1 when direction is 2 (left), otherwise 0.
	 */
	protected int facing;
	
	protected int state;
	/*
	 * 0x00 = Idle
	 * 0x01 = Walking (manually)
	 * 0x02 = Jumping
	 * 0x03 = High jump
	 * 0x04 = Falling
	 * 0x05 = Attacking
	 * 0x06 = Dead
	 * 0x07 = Falling -> stand transition
	 * 0x08 = Hit
	 */
	
	public boolean ready = true;
	
	public int mode;
	
	/*
	 * 0x00 = Grounded
	 * 0x01 = Crouched
	 * 0x02 = Jumping
	 * 0x03 = Climbing
	 * 0x04 = Rope
	 */
	
	public int direction;
	
	public int tries;
	
	/**
	 * Only its sign is used. A negative value adds an 8 px move left per jump or fall tick, and a
	 * positive value an 8 px move right.
	 */
	public int driftX = 0;
	/**
	 * Counts ticks inside the jump, high jump and hit states, and is reset to 0 when they end.
	 */
	public int stateTick = 0;
	/**
	 * Set to 10 when a hit ends. It counts down once per update; hurt is ignored while it is above
	 * 0, and draw skips odd values so the sprite blinks.
	 */
	private int hurtTimer = 0;
	public int itemCount;
	
	public int lives;
	
	/**
	 * Same as reset except that itemCount is kept. Neither method touches position, hurtTimer or
	 * tries.
	 */
	public final void resetKeepingItemCount() {
		state = 0;
		facing = 0;
		direction = 3;
		mode = 0;
		ready = true;
		driftX = 0;
		stateTick = 0;
		lives = 5;
	}
	
	public final void reset() {
		state = 0;
		facing = 0;
		direction = 3;
		mode = 0;
		ready = true;
		driftX = 0;
		stateTick = 0;
		itemCount = 0;
		lives = 5;
	}

	public Player2(GameCanvas g) {
		game = g;
		
		waitAnim = new Sprite("/hero/wait.bin");
		walkAnim = new Sprite("/hero/walk.bin");
		slowWalkAnim = new Sprite("/hero/sWalk.bin");
		jumpAnim = new Sprite("/hero/jump.bin");
		fallAnim = new Sprite("/hero/fall.bin");
		ftoSAnim = new Sprite("/hero/ftoS.bin");
		climbAnim = new Sprite("/hero/climb.bin");
		attackAnim = new Sprite("/hero/att.bin");
		ropeAnim = new Sprite("/hero/rope.bin");
		ropeWaitAnim = new Sprite("/hero/rwait.bin");
		injureAnim = new Sprite("/hero/injure.bin");
		deadAnim = new Sprite("/hero/dead.bin");
		// The first paint of play can come before the first update picks an animation.
		animation = waitAnim;
		
		bodyWidth = 14;
		bodyHeight = 30;
		tries = 3;
	}
	
	/**
	 * Direction codes are 0 up, 1 down, 2 left and 3 right, the same codes moveBy takes. Setting
	 * state 1 asks for one tick of walking. Right is tested after left, so holding both walks
	 * right. While climbing only up and down are read.
	 */
	private void handleInput() {
		switch(mode) {
		case 0x03: /* Climbing */
			if(game.isKeyHeld(11)) { /* Up */
				direction = 0;
				state = 1;
			}
			if(game.isKeyHeld(13)) { /* Down */
				direction = 1;
				state = 1;
			}
			break;
		case 0x04: /* On Rope */
		case 0x02: /* Jumping */
		case 0x01: /* Crouched */
		case 0x00: /* Standing */
			if(game.isKeyHeld(10)) { /* Left */
				direction = 2;
				state = 1;
			}
			if(game.isKeyHeld(12)) { /* Right */
				direction = 3;
				state = 1;
			}
			break;
		}
	}
	
	/**
	 * On a rope this drops the player into a fall. Over a ladder tile (layer 1) at the feet it
	 * starts climbing down and snaps posX to the tile centre, e.g. 37 becomes 32 + 8 = 40.
	 * Otherwise a standing player crouches.
	 */
	public final void pressDown() {
		if(!ready) return; //Can't move if something already changed state otherwise
		
		if(mode == 0x04) {
			mode = 0;
			state = 4;
			return;
		}
		
		int curTile = GameCanvas.level.getLayerValue(posX, posY, 1);
		
		if(curTile != 0) {
			mode = 3;
			state = 1;
			direction = 1;
			posX = (posX / 16) * 16 + 8;
			game.keyFlags |= 0x2000;
			return;
		}
		
		if(mode == 0) {
			mode = 1;
			state = 0;
		}
	}
	
	/**
	 * Allowed only when ready and grounded. The update case for state 5 then plays the attack once
	 * and returns to idle when it finishes.
	 */
	public final void attack() {
		if(!(ready && mode == 0)) return; //No attack!
		
		ready = false;
		state = 5;
		
		attackAnim.getAnimation(facing).playing = false;
	}
	
	/**
	 * Leaving a ladder turns into a grounded jump. driftX 4 carries the jump and the fall that
	 * follows 8 px right per tick.
	 */
	public final void jumpRight() {
		if(!ready || mode == 0x01 || mode == 0x04) return;
		ready = false;
		direction = 3;
		switch(mode) {
		case 0x00:
			break;
		case 0x03:
			mode = 0;
			break;
		default:
			return;
		}
		driftX = 4;
		state = 2;
	}
	
	public final void jumpLeft() {
		if(!ready || mode == 0x01 || mode == 0x04) return;
		ready = false;
		direction = 2;
		switch(mode) {
		case 0x00:
			break;
		case 0x03:
			mode = 0;
			break;
		default:
			return;
		}
		driftX = -4;
		state = 2;
	}
	
	/**
	 * The first loop marks the portal the player stands in with frame 1. The second loop resets
	 * that mark and moves the player to the anchor of every other portal in turn, so with more
	 * than two portals the last one listed wins. The view is re-centred on each jump. Returns
	 * whether a portal was entered.
	 */
	public final boolean usePortal() {
		boolean hit = false;
		
		int i;
		for(i = 0;i < game.portals.size();i++) {
			unnamed.Sprite c = (unnamed.Sprite)game.portals.elementAt(i);
			if(c.containsPoint(posX, posY)) {
				hit = true;
				c.frame = 1;
				break;
			}
		}
		if(!hit) return hit;
		
		// Move to every portal other than the one entered
		for(i = 0;i < game.portals.size();i++) {
			unnamed.Sprite c = (unnamed.Sprite)game.portals.elementAt(i);
			if(c.frame == 1) c.frame = 0;
			else {
				posX = c.anchorX;
				posY = c.anchorY;
				GameCanvas.level.viewX = posX - GameCanvas.level.cameraOffset;
				GameCanvas.level.viewY = posY - GameCanvas.level.cameraOffset;
				GameCanvas.level.updateView();
			}
		}
		
		return hit;
	}
	
	/**
	 * Has no ready check. State 3 rises 16 px a tick until stateTick passes 13, which is 14 ticks
	 * or up to 224 px, and then falls.
	 */
	public final void highJump() {
		ready = false;
		mode = 0;
		driftX = 0;
		stateTick = 0;
		state = 3;
	}
	
	/**
	 * Ignored while already hit, dead or blinking. It removes one life; death itself starts only
	 * when the idle state sees lives at 0 or less.
	 */
	public final void hurt() {
		if(state == 0x08 || hurtTimer > 0 || state == 0x06) return;
		ready = false;
		mode = 0;
		stateTick = 0;
		state = 8;
		lives--;
	}
	
	/**
	 * A crouched player stands only if the top edge of the standing frame is free of solid tiles.
	 * Otherwise a ladder tile at head height (posY - bodyHeight) starts a climb up, and failing
	 * that a standing player jumps straight up.
	 */
	public final void pressUp() {
		if(!ready) return;
		if(mode == 1) { /* Crouched */
			if(!isFrameClear(waitAnim.getAnimation(facing))) return;
			mode = 0;
			state = 0;
		}
		else {
			int curTile = GameCanvas.level.getLayerValue(posX, posY - bodyHeight, 1);
			
			if(curTile != 0) {
				mode = 3; //Start climbing it
				state = 1;
				direction = 0;
				posX = (posX / 16) * 16 + 8;
				game.keyFlags |= 0x800;
				return;
			}
			
			ready = false;
			
			switch(mode) {
			case 0x00: /* Standing */
				driftX = 0;
				state = 2;
				break;
			default:
				return;
			}
		}
	}
	
	public final void draw(Graphics g) {
		int x = posX - GameCanvas.level.viewX;
		int y = posY - GameCanvas.level.viewY;
		
		if((hurtTimer % 2) == 0) animation.drawAnimation(facing, g, x, y);
	}
	
	public final void update() {
		// Clearing the one-tick walk request first means walking goes on only while handleInput
		// sets it again from a held key.
		if(state == 1) state = 0;
		if(ready && state != 6) handleInput();
		// A crouch swaps the body's width and height, so ladder and rope probes sit lower.
		bodyWidth = (mode == 1) ? 30 : 14;
		bodyHeight = (mode == 1) ? 14 : 30;
		facing = (direction == 2) ? 1 : 0;
		if(hurtTimer > 0) hurtTimer--;
		
		switch(mode) {
		case 0x00: /* Standing/Walking etc... */
			switch(state) {
			case 0x00: /* Idle */
				ready = true;
				animation = waitAnim;
				animation.playAnimation(facing, -1);
				currentAnimation = animation.getAnimation(facing);
				
				// Once itemCount reaches 30 the stage advances, and the death check below is
				// skipped on that tick.
				if(itemCount >= 30) {
					game.advanceStage();
					break;
				}
				
				if(lives <= 0) {
					ready = false;
					state = 6;
					hurtTimer = 0;
				}
				
				break;
			case 0x01: /* Walking */
				animation = walkAnim;
				animation.playAnimation(facing, -1);
				currentAnimation = animation.getAnimation(facing);
				
				// 8 px per tick, and moveBy skips the whole step if it would hit a wall.
				moveBy(direction, 8);
				break;
			case 0x02: /* Jump1 */
				animation = jumpAnim;
				animation.playAnimation(facing, -1);
				currentAnimation = animation.getAnimation(facing);
				if(driftX < 0) moveBy(2, 8);
				else if(driftX > 0) moveBy(3, 8);
				moveBy(0, 16);
				stateTick++;
				// Starting from 0, stateTick reaches 4 after four ticks of 16 px, so a normal jump
				// rises up to 64 px before falling.
				if(stateTick > 3) {
					state = 4;
					stateTick = 0;
					ready = false;
				}
				break;
			case 0x03: /* Jump2 */
				animation = jumpAnim;
				animation.playAnimation(facing, -1);
				currentAnimation = animation.getAnimation(facing);
				moveBy(0, 16);
				stateTick++;
				if(stateTick > 13) {
					state = 4;
					stateTick = 0;
					ready = false;
				}
				break;
			case 0x04: /* Falling */
				animation = fallAnim;
				animation.playAnimation(facing, -1);
				currentAnimation = animation.getAnimation(facing);
				if(driftX < 0) moveBy(2, 8);
				else if(driftX > 0) moveBy(3, 8);
				// Landing is not decided here; checkFall sees the ground and moves to state 7.
				moveBy(1, 16);
				break;
			case 0x05: /* Attacking */
				animation = attackAnim;
				animation.playAnimation(facing, 1);
				currentAnimation = animation.getAnimation(facing);
				if(animation.isAnimationFinished(facing)) state = 0;
				break;
			case 0x06: /* Dead */
				ready = false;
				animation = deadAnim;
				animation.playAnimation(facing, 1);
				if(animation.isAnimationFinished(facing)) {
					// Reaching here needs the death animation to finish. The return skips
					// scrolling and every tile check for the dead player.
					game.loseLife();
				}

				return;
			case 0x07: /* Fall to stand */
				// Keeps settling 8 px down, when clear, while the landing animation plays.
				moveBy(1, 8);
				animation = ftoSAnim;
				animation.playAnimation(facing, 1);
				if(animation.isAnimationFinished(facing)) {
					state = 0;
					driftX = 0;
				}
			break;
			case 0x08:
				animation = injureAnim;
				animation.playAnimation(facing, -1);
				
				// Knockback moves up 8 px for the first two ticks and down after that, and pushes
				// away from the facing side: facing left (2) pushes right (3). After four ticks
				// the hit ends and hurtTimer starts.
				moveBy((stateTick < 2) ? 0 : 1, 8);
				moveBy((direction == 2) ? 3 : 2, 8);
				
				stateTick++;
				if(stateTick > 3) {
					state = 0;
					stateTick = 0;
					hurtTimer = 10;
				}
			break;
			}
			break;
		case 0x01: /* Crouch */
			switch(state) {
			case 0x00: /* Idle */
				ready = true;
				animation = slowWalkAnim;
				animation.setFrameIndex(facing, 1);
				break;
			case 0x01:
				animation = slowWalkAnim;
				animation.playAnimation(facing, -1);
				currentAnimation = animation.getAnimation(facing);
				// Falls through into default, which only breaks.
				moveBy(direction, 8);
			default:
				break;
			}
			break;
		case 0x02: /* Jumping */
			break;
		case 0x03: /* Climbing */
			switch(state) {
			case 0x00: /* Idle */
				ready = true;
				animation = climbAnim;
				animation.setFrameIndex(facing, 0);
				break;
			case 0x01:
				animation = climbAnim;
				animation.playAnimation(facing, -1);
				currentAnimation = animation.getAnimation(facing);
				moveBy(direction, 8);
			default:
				break;
			}
			break;
		case 0x04: /* On Rope */
			switch(state) {
			case 0x00: /* Idle */
				ready = true;
				animation = ropeWaitAnim;
				animation.playAnimation(facing, -1);
				currentAnimation = animation.getAnimation(facing);
				break;
			case 0x01:
				animation = ropeAnim;
				animation.playAnimation(facing, -1);
				currentAnimation = animation.getAnimation(facing);
				moveBy(direction, 8);
			default:
				break;
			}
			break;
		default:
			break;
		}
		scrollView();
		checkRope();
		checkFall();
		if(mode == 3) checkClimbEnd();
	}
	
	/**
	 * Skipped on a rope and while hit. During a jump the player grabs a ladder only when both posX
	 * and posX - 1 lie on ladder tiles. Otherwise the player falls if 16 px below the feet is
	 * clear and no ladder is there. A fall that ends on a ladder tile becomes a climb, and one
	 * that ends on a floor becomes the landing state 7.
	 */
	private void checkFall() {
		if(mode == 0x04 || state == 0x08) return;

		int curTile = GameCanvas.level.getLayerValue(posX, posY, 1);
		
		if(state == 0x02 || state == 0x03) {
			if(curTile != 0 && GameCanvas.level.getLayerValue(posX - 1, posY, 1) != 0) {
				mode = 3; //Start climbing it
				state = 1;
				direction = 0;
				posX = (posX / 16) * 16 + 8;
				driftX = 0;
				stateTick = 0;
			}
			return;
		}
		
		if(isClear(0x01, 0x10) && curTile == 0) {
			mode = 0;
			state = 4;
			ready = false;
			return;
		}
		
		if(state == 4) {
			if(curTile != 0) {
				mode = 3; //Start climbing it
				state = 1;
				direction = 0;
				posX = (posX / 16) * 16 + 8;
				driftX = 0;
				stateTick = 0;
			}
			else state = 7;
		}
	}
	
	/**
	 * The climb ends, leaving the player grounded and facing left, when no ladder tile lies 1 px
	 * above posY or a solid tile lies 1 px below the feet.
	 */
	private void checkClimbEnd() {
		int curTile = GameCanvas.level.getLayerValue(posX, posY - 1, 1);
		
		if(curTile == 0 || !isClear(0x01, 1)) {
			mode = 0;
			state = 0;
			direction = 2;
		}
	}
	
	/**
	 * Probes rope tiles (layer 2) at head height, one pixel further left when facing right. Losing
	 * the rope starts a fall. A rope is grabbed only while climbing, jumping, high jumping or
	 * falling, and posY snaps down to a multiple of 16, e.g. 45 becomes 32.
	 */
	private void checkRope() {
		int curTile = GameCanvas.level.getLayerValue((direction == 3) ? posX - 1 : posX, posY - bodyHeight, 2);
		
		if(mode == 0x04) {
			if(curTile == 0) {
				mode = 0;
				state = 4;
				return;
			}
		}
		
		if(mode != 0x03 && state != 0x02 && state != 0x04 && state != 0x03) return;
		
		if(curTile != 0) {
			mode = 4;
			state = 0;
			stateTick = 0;
			driftX = 0;
			if(direction < 2) direction = 2;
			posY = (posY / 16) * 16;
		}
	}
	
	/**
	 * Tests the left, middle and right points of the frame's top edge as tile cells,
	 * cellRefs[row][column]. A negative cell is solid, and an index outside the array counts as
	 * -1. Example: posX 40, bx -7, bw 14 gives columns 33 >> 4, 40 >> 4 and 47 >> 4, all 2.
	 */
	private boolean isFrameClear(Animation anim) {
		// Packed frame bounds: x, y, width, height as 16-bit values
		long bounds = anim.getNextFrameBounds();
		// Each cast to short keeps the sign of the 16-bit field, so offsets left of or above posX
		// stay negative.
		short bx = (short)((bounds & 0xFFFF000000000000L) >> 48);
		short by = (short)((bounds & 0x0000FFFF00000000L) >> 32);
		short bw = (short)((bounds & 0x00000000FFFF0000L) >> 16);
		boolean clear = true;
		int[][] topAreas = new int[3][2];
		
		topAreas[0][0] = (posX + bx) >> 4;
		topAreas[0][1] = (posY + by) >> 4;
		topAreas[1][0] = (posX + (bx + (bw >> 1))) >> 4;
		topAreas[1][1] = topAreas[0][1];
		topAreas[2][0] = (posX + (bx + bw)) >> 4;
		topAreas[2][1] = topAreas[0][1];
		
		for(int i = 0;i < 3;i++) {
			int tile;
			try {
				tile = GameCanvas.level.cellRefs[topAreas[i][1]][topAreas[i][0]];
			}
			catch (RuntimeException e) {
				tile = -1;
			}
			if(tile < 0) {
				clear = false;
				break;
			}
		}
		
		return clear;
	}

	/**
	 * Tests three points along the edge that faces dir, moved dist pixels outward. Example for
	 * down: posY 100, by -30, bh 30, dist 16 gives row (100 + 0 + 16) >> 4 = 7. An unknown dir
	 * leaves every point at cell [0][0].
	 */
	private boolean isClear(int dir, int dist) {
		if(currentAnimation == null) return true;
		// Packed frame bounds: x, y, width, height as 16-bit values
		long bounds = currentAnimation.getNextFrameBounds();
		short bx = (short)((bounds & 0xFFFF000000000000L) >> 48);
		short by = (short)((bounds & 0x0000FFFF00000000L) >> 32);
		short bw = (short)((bounds & 0x00000000FFFF0000L) >> 16);
		short bh = (short)((bounds & 0x000000000000FFFFL) >> 0);
		boolean clear = true;
		int[][] topAreas = new int[3][2];
		
		switch(dir) {
		case 0x01: /* Down */
			topAreas[0][0] = (posX + bx) >> 4;
			topAreas[0][1] = (posY + (by + bh) + dist) >> 4;
			topAreas[1][0] = (posX + (bx + (bw >> 1))) >> 4;
			topAreas[1][1] = topAreas[0][1];
			topAreas[2][0] = (posX + (bx + bw)) >> 4;
			topAreas[2][1] = topAreas[0][1];
		break;
		case 0x03: /* Right */
			topAreas[0][0] = (posX + (bx + bw) + dist) >> 4;
			topAreas[0][1] = (posY + by) >> 4;
			topAreas[1][0] = topAreas[0][0];
			topAreas[1][1] = (posY + (by + (bh >> 1))) >> 4;
			topAreas[2][0] = topAreas[0][0];
			topAreas[2][1] = (posY + (by + bh)) >> 4;
		break;
		case 0x02: /* Left */
			topAreas[0][0] = (posX + bx - dist) >> 4;
			topAreas[0][1] = (posY + by) >> 4;
			topAreas[1][0] = topAreas[0][0];
			topAreas[1][1] = (posY + (by + (bh >> 1))) >> 4;
			topAreas[2][0] = topAreas[0][0];
			topAreas[2][1] = (posY + (by + bh)) >> 4;
		break;
		case 0x00: /* Up */
			topAreas[0][0] = (posX + bx) >> 4;
			topAreas[0][1] = (posY + by - dist) >> 4;
			topAreas[1][0] = (posX + (bx + (bw >> 1))) >> 4;
			topAreas[1][1] = topAreas[0][1];
			topAreas[2][0] = (posX + (bx + bw)) >> 4;
			topAreas[2][1] = topAreas[0][1];
		break;
		default:
		break;
		}
		
		for(int i = 0;i < 3;i++) {
			try {
				int tile = GameCanvas.level.cellRefs[topAreas[i][1]][topAreas[i][0]];
				if(tile < 0) {
					clear = false;
					break;
				}
			}
			catch(RuntimeException rtex) {
				clear = false;
				break;
			}
		}
		
		return clear;
	}
	
	/**
	 * All or nothing: a blocked step does not move at all, so the body can stop up to steps - 1 px
	 * short of a wall.
	 */
	private void moveBy(int dir, int steps) {
		if(!isClear(dir, steps)) return;
		switch(dir) {
		case 0x00: /* Up */
			posY -= steps;
			break;
		case 0x01: /* Down */
			posY += steps;
			break;
		case 0x02: /* Left */
			posX -= steps;
			break;
		case 0x03: /* Right */
			posX += steps;
			break;
		}
	}
	
	// Scrolls the view over a 240x320 screen
	private void scrollView() {
		// The view shifts 8 px a tick once the player comes within cameraOffset of an edge. It
		// shifts vertically by 16 px when grounded, the same rate as jumps and falls.
		if(posX - GameCanvas.level.viewX < GameCanvas.level.cameraOffset) {
			GameCanvas.level.viewX -= 8;
			if(GameCanvas.level.viewX < 0) GameCanvas.level.viewX = 0;
		}
		// The 240 and 320 here are the screen size; the view is clamped so it never passes the
		// level edge, and stays at 0 on a level smaller than the screen.
		if(posX - GameCanvas.level.viewX > 240 - GameCanvas.level.cameraOffset) {
			GameCanvas.level.viewX += 8;
			if(GameCanvas.level.viewX > GameCanvas.level.pixelWidth - 240) GameCanvas.level.viewX = Math.max(0, GameCanvas.level.pixelWidth - 240);
		}
		if(posY - GameCanvas.level.viewY < GameCanvas.level.cameraOffset) {
			if(mode == 0) GameCanvas.level.viewY -= 16;
			else GameCanvas.level.viewY -= 8;
			if(GameCanvas.level.viewY < 0) GameCanvas.level.viewY = 0;
		}
		if(posY - GameCanvas.level.viewY > 320 - GameCanvas.level.cameraOffset) {
			if(mode == 0) GameCanvas.level.viewY += 16;
			else GameCanvas.level.viewY += 8;
			if(GameCanvas.level.viewY > GameCanvas.level.pixelHeight - 320) GameCanvas.level.viewY = Math.max(0, GameCanvas.level.pixelHeight - 320);
		}
	}
}
