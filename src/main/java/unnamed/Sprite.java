package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite{
    private GameCanvas world;
	public int kind;//coin type. 1 copper, 2tin, 3silver, 4gold, 5tulip, 6 cricket hat, 7 bix, 8 carrot cake, 9 apple, 10 hat, 11 cheese, 12flaming skull, 13 mud puddle with pothole, 14 jar, 15 tnt, 16 mud puddle with bridge, 17 heart, 18yellow, 20red, 21 purple, 22 bedrock, 23 red sensor, 24 brown sensor
    private Image[] frames;//set of images for sprite.
	//post texts: 30 intital post text 31 loot crate text, 32 red heart text, 33 carrot telephone text, 34 carrots, 35 action figure, 36 cactus, 37 plus, 38 mario hut, 39 mega man



	protected int anchorX,anchorY,hitWidth,hitHeight,frame;

	public Sprite(GameCanvas parent, int id, int px, int py) {
		world = parent;
		// position snapped to the 16 pixel grid; some kinds use the raw position instead
		int gridX, gridY;
		// Round to the nearest multiple of 16: py=23 gives 16 and py=24 gives 32, since 24%16=8 is
		// not below 8.
		if(py%16<8) gridY = (py/16)*16;
		else gridY = ((py/16)*16)+16;
		if(px%16<8) gridX = (px/16)*16;
		else gridX = ((px/16)*16)+16;
		switch(id) {
		case 1:
			kind = 1;
			frame = 0;//standard.
			world.loadCellImages(kind);//here we select the drawing then we establish the image for rendering.
			frames = world.cell1Images;
			// The anchor is the sprite's bottom-centre point, matching the BOTTOM|HCENTER anchor
			// used in draw. With a 16x16 image at grid 32,48 the anchor is 40,64.
			anchorX = gridX+(frames[0].getWidth()/2);
			anchorY = gridY+frames[frame].getHeight();
            hitWidth = 30;
            hitHeight = 30;
			break;
		case 2:
			kind = 2;
			frame = 0;//standard.
			world.loadCellImages(kind);//here we select the drawing then we establish the image for rendering.
			frames = world.cell2Images;
			anchorX = gridX+(frames[0].getWidth()/2);
			anchorY = gridY+frames[frame].getHeight();
			break;
		case 3:
			kind = 3;
			frame = 0;//standard.
			world.loadCellImages(kind);//here we select the drawing then we establish the image for rendering.
			frames = world.cell3Images;
			anchorX = gridX+(frames[0].getWidth()/2);
			anchorY = gridY+frames[frame].getHeight();
			break;
		case 4:
			kind = 4;
			frame = 0;//standard.
			world.loadCellImages(kind);//here we select the drawing then we establish the image for rendering.
			frames = world.cell4Images;
			anchorX = px+(frames[0].getWidth()/2);
			anchorY = py+frames[frame].getHeight();
			break;
		case 5:
			kind = 5;
			frame = 0;//standard.
			world.loadCellImages(kind);//here we select the drawing then we establish the image for rendering.
			frames = world.cell5Images;
			anchorX = px+(frames[0].getWidth()/2);
			anchorY = py+frames[frame].getHeight();
			break;
		case 6://cowboy hat
			kind = 6;
			frame = 0;//standard.
			world.loadCellImages(kind);//here we select the drawing then we establish the image for rendering.
			frames = world.cell6Images;
			anchorX = px+(frames[0].getWidth()/2);
			anchorY = py+frames[frame].getHeight();
			break;
		case 7://bix
			kind = 7;
			frame = 0;//standard.
			world.loadCellImages(kind);//here we select the drawing then we establish the image for rendering.
			frames = world.cell7Images;
			anchorX = px+(frames[0].getWidth()/2);
			anchorY = py+frames[frame].getHeight();
			break;
		case 8://carrot cake
			kind = 8;
			frame = 0;//standard.
			world.loadCellImages(kind);//here we select the drawing then we establish the image for rendering.
			frames = world.cell8Images;
			anchorX = px+(frames[0].getWidth()/2);
			anchorY = py+frames[frame].getHeight();
			break;
		case 9://apple
			kind = 9;
			frame = 0;//standard.
			world.loadCellImages(kind);//here we select the drawing then we establish the image for rendering.
			frames = world.cell9Images;
			anchorX = px+(frames[0].getWidth()/2);
			anchorY = py+frames[frame].getHeight();
			break;
		case 10://kiwi hat
			kind = 10;
			frame = 0;//standard.
			world.loadCellImages(kind);//here we select the drawing then we establish the image for rendering.
			frames = world.cell10Images;
			anchorX = gridX+(frames[0].getWidth()/2);
			anchorY = gridY+frames[frame].getHeight();
			break;
		case 11: //juggernaut
			kind = 11;
			frame = 0;//standard.
			world.loadCellImages(kind);//here we select the drawing then we establish the image for rendering.
			frames = world.cell11Images;
			anchorX = gridX+(frames[0].getWidth()/2);
			anchorY = gridY+frames[frame].getHeight();
            hitWidth = 30;
            hitHeight = 30;
			break;


		case 12:
			kind = 12;
			frame = 0;//standard.
			world.loadCellImages(kind);//here we select the drawing then we establish the image for rendering.
			frames = world.cell12Images;
			anchorX = gridX+(frames[0].getWidth()/2);
			anchorY = gridY+frames[frame].getHeight();
			break;
		case 13:
			kind = 13;
			frame = 0;//standard.
			world.loadCellImages(kind);//here we select the drawing then we establish the image for rendering.
			frames = world.cell13Images;
			anchorX = gridX+(frames[0].getWidth()/2);
			anchorY = gridY+frames[frame].getHeight();
			hitWidth = 30;
			hitHeight = 16;
			break;
		case 14:
			kind = 14;
			// Starts the two-frame potion animation on a random frame.
			frame = world.nextRandom(2);//standard.
			world.loadCellImages(kind);//here we select the drawing then we establish the image for rendering.
			frames = world.cell14Images;
			anchorX = (gridX+(frames[0].getWidth()/2))-2;
			anchorY = gridY+frames[frame].getHeight();
			hitWidth = 16;
			hitHeight = 32;
			break;
		case 15://tnt
			kind = 15;
			frame = 0;//standard.
			world.loadCellImages(kind);//here we select the drawing then we establish the image for rendering.
			frames = world.cell15Images;
			anchorX = gridX+(frames[0].getWidth()/2);
			anchorY = gridY+frames[0].getHeight();
			hitWidth = 16;
			hitHeight = 16;
			break;

            // Level id 22 becomes kind 16 and id 23 becomes kind 17, so act and loadCellImages see
            // the kind, not the id.
            case 22://bedrock
            kind = 16;
            frame = 0;//standard.
            world.loadCellImages(kind);//here we select the drawing then we establish the image for rendering.
            frames = world.cell16Images;
            anchorX = gridX+(frames[0].getWidth()/2);
            anchorY = gridY+frames[0].getHeight();
			hitWidth = 16;
			hitHeight = 16;
            break;
            case 23://red sensor
            kind = 17;
            frame = 0;//standard.
            world.loadCellImages(kind);//here we select the drawing then we establish the image for rendering.
            frames = world.cell17Images;
            anchorX = px+(frames[0].getWidth()/2);
            anchorY = py+frames[0].getHeight();
			hitWidth = 28;
			hitHeight = 18;
            break;

		// Cases 61 to 69 have no break until 69, so each falls through and re-runs the same
		// assignments. Every one ends with kind = id-30, giving 31 to 39, and frames stays unset.
		case 61:
			frame = 0;//standard.
			kind = id-30;//post text
			// Post anchor is the bottom centre of one 16x16 grid cell: gridX+8 is the middle and
			// gridY+16 the bottom.
			anchorX = gridX+8;//standard.
			anchorY = gridY+16;//standard.

			hitWidth = 16;
			hitHeight = 16;
		case 62:
			frame = 0;//standard.
			kind = id-30;//post text
			anchorX = gridX+8;//standard.
			anchorY = gridY+16;//standard.

			hitWidth = 16;
			hitHeight = 16;
		case 63:
			frame = 0;//standard.
			kind = id-30;//post text
			anchorX = gridX+8;//standard.
			anchorY = gridY+16;//standard.

			hitWidth = 16;
			hitHeight = 16;
		case 64:
			frame = 0;//standard.
			kind = id-30;//post text
			anchorX = gridX+8;//standard.
			anchorY = gridY+16;//standard.

			hitWidth = 16;
			hitHeight = 16;
		case 65:
			frame = 0;//standard.
			kind = id-30;//post text
			anchorX = gridX+8;//standard.
			anchorY = gridY+16;//standard.

			hitWidth = 16;
			hitHeight = 16;
		case 66:
			frame = 0;//standard.
			kind = id-30;//post text
			anchorX = gridX+8;//standard.
			anchorY = gridY+16;//standard.

			hitWidth = 16;
			hitHeight = 16;
		case 67:
			frame = 0;//standard.
			kind = id-30;//post text
			anchorX = gridX+8;//standard.
			anchorY = gridY+16;//standard.

			hitWidth = 16;
			hitHeight = 16;
		case 68:
			frame = 0;//standard.
			kind = id-30;//post text
			anchorX = gridX+8;//standard.
			anchorY = gridY+16;//standard.

			hitWidth = 16;
			hitHeight = 16;
		case 69:
			frame = 0;//standard.
			kind = id-30;//post text
			anchorX = gridX+8;//standard.
			anchorY = gridY+16;//standard.

			hitWidth = 16;
			hitHeight = 16;
			break;

		}

	}


	public final void draw(Graphics g) {
        // Kinds above 30 are posts with no frames, so this return must come before any frames
        // access below.
        if(kind>30) return;//only tools should be drawn.
		int px = anchorX-GameCanvas.level.viewX;
		int py = anchorY-GameCanvas.level.viewY;
		// anchorY is the bottom edge, so a negative py means the whole image is above the view.
		if(py<0) return;
		if((py-frames[0].getHeight())>world.h) return;
		if(px-(frames[0].getWidth()/2)>world.w) return;
		if(px+(frames[0].getWidth()/2)<0) return;
		switch(kind) {
		case 13://mud puddle
		case 14://potion
			g.drawImage(frames[frame], px, py, Graphics.BOTTOM | Graphics.HCENTER);
			break;

		case 15://tnt
			g.drawImage(frames[frame], px, py, Graphics.BOTTOM | Graphics.HCENTER);
			break;

		default://most tools
			g.drawImage(frames[0], px, py, Graphics.BOTTOM | Graphics.HCENTER);
			break;

		}
	}
	/**
	 * Runs once per tick. Off-screen sprites return early, so they never trigger anything.
	 */
	public final void act() {//purely for sprites that interact with the player
		int px = anchorX-GameCanvas.level.viewX;
		int py = anchorY-GameCanvas.level.viewY;
		// Posts have no images, so their visibility test uses the hit box instead of the frame
		// size.
		if(kind>30){ //for the bigger posts.
			if(py<0) return;
			if((py-hitHeight)>world.h) return;
			if(px-(hitWidth/2)>world.w) return;
			if(px+(hitWidth/2)<0) return;
		}
		else{
			if(py<0) return;
			if((py-frames[0].getHeight())>world.h) return;
			if(px-(frames[0].getWidth()/2)>world.w) return;
			if(px+(frames[0].getWidth()/2)<0) return;

		}
		switch(kind) {

		case 13://mud puddle;
			// The stumble frame lasts only one tick unless the player lands here again.
			if(frame==1) frame=0;
			// Only a falling player (state 4) whose point lands inside the box stumbles.
			if(world.hero.state==4){//only if falling
				if(containsPoint(world.hero.posX,world.hero.posY)){
					frame=1;//stumble
					world.hero.highJump();
					return;
				}
			}
			return;

		case 14://potion;

			// Alternates frame 0 and 1 every tick.
			frame = frame == 1 ? 0 : 1;
			if(overlapsRect(world.hero.posX,world.hero.posY,world.hero.bodyWidth, world.hero.bodyHeight)){
				world.hero.hurt();
			}
			return;

		case 15://tnt;
			// After a hit, frame 2 counts back down to 0 over two ticks.
			if(frame>0) frame--;
			if(overlapsRect(world.hero.posX,world.hero.posY,world.hero.bodyWidth, world.hero.bodyHeight)){
				frame=2;
				world.hero.direction = 3;
				world.hero.hurt();
				return;
			}
			return;

		case 16://ice
			if(overlapsRect(world.hero.posX,world.hero.posY,world.hero.bodyWidth, world.hero.bodyHeight)){
				world.hero.itemCount++;
				remove();
			}
			return;
		case 17://heart.
			// A heart is only taken below full lives, so at 5 lives it stays in the level.
			if(overlapsRect(world.hero.posX,world.hero.posY,world.hero.bodyWidth,world.hero.bodyHeight) && world.hero.lives < 5){
				world.hero.lives = 5;//5 is max.
				remove();
			}
			return;

		case 31://post text
		case 32://post text
		case 33://post text
		case 34://post text
		case 35://post text
		case 36:
		case 37:
		case 38:
		case 39:
			if(containsPoint(world.hero.posX,world.hero.posY)){
				// Post kinds 31 to 39 map to hint indexes 0 to 8. The post is then removed, so
				// each hint shows once.
				world.showHint(kind-31);
				remove();
			}
		}
	}
    /**
     * The player box is centred on x with its bottom at y, w wide and h tall. Strict comparisons
     * mean boxes that only touch edges do not overlap.
     */
    private boolean overlapsRect(int x, int y, int w, int h) {
        if (x + w/2 <= anchorX - hitWidth/2) return false;
        if (x - w/2 >= anchorX + hitWidth/2) return false;
        if (y <= anchorY - hitHeight) return false;
        if (y - h >= anchorY)        return false;
        return true;
    }
	/**
	 * Edges are inclusive here. A kind that never sets hitWidth/hitHeight keeps 0 for both, so
	 * only the exact anchor point matches.
	 */
	public final boolean containsPoint(int x, int y) {
		if(x<(anchorX-hitWidth/2)) return false;
		if(x>(anchorX+hitWidth/2)) return false;
        if(y<anchorY - hitHeight)  return false;
        if(y>anchorY)              return false;
		return true;
	}
	/**
	 * Removing from world.effects is what stops later draw and act calls for this sprite.
	 */
	private void remove() {//removes sprite silently.
		world.effects.removeElement(this);
	}
	/**
	 * Reloads the image set for this sprite's kind.
	 */
	public final void reloadImages(){
		world.loadCellImages(kind);
	}
}
