/*
 * A projectile that cuts one sprite sheet into four direction frames and then, on each draw call,
 * either moves speed pixels or blows up. It moves by erasing only the strip it left behind and
 * redrawing its frame. When collidesWithTerrain finds something ahead, it clears up to four tiles
 * of the shared Tank.canvas tileMap, shows an explosion for a few calls and then clears alive.
 * collidesWithTerrain must run before the move inside draw, because it fills in cellIndex,
 * explodeX and explodeY, which the destruction and explosion code read.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Bullet implements Runnable {
	/*
	bulletImage holds four frames side by side:
	left, right, up, down
	*/
	
	// Bullet position and settings
	boolean alive;
	/**
	 * Screen pixel position of the bullet's top-left corner, not relative to the field origin.
	 */
	int posX, posY;
	/**
	 * Top-left screen position of the explosion image, set by collidesWithTerrain and clamped to
	 * the field edge when the bullet reaches the border.
	 */
	int explodeX, explodeY;
	/**
	 * Tile index where the strip to destroy begins; 65535 marks a border hit, so no tiles are
	 * destroyed.
	 */
	int cellIndex;
	/**
	 * 1 left, 2 right, 3 up, 4 down; any other value moves nothing.
	 */
	int direction;
	/**
	 * Pixels moved per draw call; also how far ahead collidesWithTerrain looks.
	 */
	int speed;
	int reserved;
	/**
	 * Draw calls left before the explosion is erased; starting at 4, the explosion is drawn on
	 * five calls and erased on the fifth.
	 */
	int explodeTimer;
	/**
	 * Used only while the constructor slices frames, then set back to null.
	 */
	private static Graphics drawGraphics = null;
	
	// Bullet images
	Image bulletImage;
	Image leftImage;
	Image rightImage;
	Image upImage;
	Image downImage;
	Image explosionImage;
	/**
	 * Frame drawn on the next call; it stays upImage until the bullet first moves.
	 */
	Image currentImage;
	
	// Other
	boolean exploded = false;
	/**
	 * One frame is a quarter of the sheet's width and its full height.
	 */
	int frameWidth;
	int frameHeight;
	
	/**
	 * Any failure to load or slice images is only printed, so the images not yet made stay null.
	 */
	Bullet () {
		speed = 4;
		try {
			bulletImage = Image.createImage("/bullet.png");
			frameWidth = bulletImage.getWidth() / 4;
			frameHeight = bulletImage.getHeight();
			leftImage = Image.createImage(frameWidth, frameHeight);
			drawGraphics = leftImage.getGraphics();
			drawGraphics.drawImage(bulletImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			rightImage = Image.createImage(frameWidth, frameHeight);
			drawGraphics = rightImage.getGraphics();
			// A negative x offset shifts the sheet left so that only the chosen frame falls inside
			// the frame-sized image; the right frame sits at offset one frame width.
			drawGraphics.drawImage(bulletImage, -frameWidth*1, 0, Graphics.TOP | Graphics.LEFT);
			upImage = Image.createImage(frameWidth, frameHeight);
			drawGraphics = upImage.getGraphics();
			drawGraphics.drawImage(bulletImage, -frameWidth*2, 0, Graphics.TOP | Graphics.LEFT);
			downImage = Image.createImage(frameWidth, frameHeight);
			drawGraphics = downImage.getGraphics();
			drawGraphics.drawImage(bulletImage, -frameWidth*3, 0, Graphics.TOP | Graphics.LEFT);
			drawGraphics = null;
			currentImage = upImage;
			explosionImage = Image.createImage("/explode_s.png");
		} catch (Exception e) {
			System.out.println(e); 
		}
	}
	
	public void run() {
	}
	
	synchronized void draw( Graphics g) {
		// By default the area to clear is the whole bullet; each move case below narrows it to the
		// vacated strip.
		int cleanX = posX;
		int cleanY = posY;
		int cleanSizeX = frameWidth;
		int cleanSizeY = frameHeight;
		int i, row, col;
		
		
		// Moving bullet
		if (!exploded && collidesWithTerrain()) {
			// Remove bullet
			g.fillRect(posX, posY, frameWidth, frameHeight);

			// Destroy terrain
			if (cellIndex < 65535)
			switch (direction) {
				// Left or right hit: walk down the tile column, one map row per step. Tiles 1 to 3
				// are cleared and painted black; a tile of 4 or more sets lost and blanks the
				// 16x16 block centred at the bottom of the field.
				case 1: // left
					for (i = 0; i < 4; i++) {
						if ((Tank.canvas.tileMap[cellIndex] > 0) && (Tank.canvas.tileMap[cellIndex] < 4)) {
							row = cellIndex / (Tank.canvas.fieldSize / 4);
							col = cellIndex - row * (Tank.canvas.fieldSize / 4);
							g.setColor(0);
					    	g.fillRect(col*4 + Tank.canvas.originX, row*4 + Tank.canvas.originY, 4, 4);
							Tank.canvas.tileMap[cellIndex] = 0;
						} else if (Tank.canvas.tileMap[cellIndex] >= 4) {
							// Game over			
							Tank.canvas.lost = true;
							g.setColor(0);
					    	g.fillRect(
					    		Tank.canvas.originX + Tank.canvas.fieldSize/2 - 8,
					    		Tank.canvas.originY + Tank.canvas.fieldHeight - 16,
					    		16,
					    		16);									
						}
						// One step down is one full map row of fieldSize/4 cells.
						cellIndex += Tank.canvas.fieldSize / 4;
						// Stops at the end of the map, so a strip that starts near the bottom row
						// clears fewer than four cells.
						if (cellIndex >= (Tank.canvas.fieldSize / 4 * (Tank.canvas.fieldHeight / 4)))
							break;
					}
					break;
				case 2: // right
					for (i = 0; i < 4; i++) {
						if ((Tank.canvas.tileMap[cellIndex] > 0) && (Tank.canvas.tileMap[cellIndex] < 4)) {
							row = cellIndex / (Tank.canvas.fieldSize / 4);
							col = cellIndex - row * (Tank.canvas.fieldSize / 4);
							g.setColor(0);
					    	g.fillRect(col*4 + Tank.canvas.originX, row*4 + Tank.canvas.originY, 4, 4);
							Tank.canvas.tileMap[cellIndex] = 0;
						} else if (Tank.canvas.tileMap[cellIndex] >= 4) {
							// Game over			
							Tank.canvas.lost = true;
							g.setColor(0);
					    	g.fillRect(
					    		Tank.canvas.originX + Tank.canvas.fieldSize/2 - 8,
					    		Tank.canvas.originY + Tank.canvas.fieldHeight - 16,
					    		16,
					    		16);									
						}
						cellIndex += Tank.canvas.fieldSize / 4;
						if (cellIndex >= (Tank.canvas.fieldSize / 4 * (Tank.canvas.fieldHeight / 4)))
							break;
					}
					break;
				case 3: // up
					for (i = 0; i < 4; i++) {
						if ((Tank.canvas.tileMap[cellIndex] > 0) && (Tank.canvas.tileMap[cellIndex] < 4)) {
							row = cellIndex / (Tank.canvas.fieldSize / 4);
							col = cellIndex - row * (Tank.canvas.fieldSize / 4);
							g.setColor(0);
					    	g.fillRect(col*4 + Tank.canvas.originX, row*4 + Tank.canvas.originY, 4, 4);
							Tank.canvas.tileMap[cellIndex] = 0;
						} else if (Tank.canvas.tileMap[cellIndex] >= 4) {
							// Game over			
							Tank.canvas.lost = true;
							g.setColor(0);
					    	g.fillRect(
					    		Tank.canvas.originX + Tank.canvas.fieldSize/2 - 8,
					    		Tank.canvas.originY + Tank.canvas.fieldHeight - 16,
					    		16,
					    		16);									
						}
						// Up or down hit: the strip runs along the row instead, one cell per step.
						cellIndex++;
						// Stops when the index wraps to the start of the next row, so the strip
						// never spills onto the following row.
						if ((cellIndex % (Tank.canvas.fieldSize / 4)) == 0)
							break;
					}
					break;
				case 4: // down
					for (i = 0; i < 4; i++) {
						if ((Tank.canvas.tileMap[cellIndex] > 0) && (Tank.canvas.tileMap[cellIndex] < 4)) {
							row = cellIndex / (Tank.canvas.fieldSize / 4);
							col = cellIndex - row * (Tank.canvas.fieldSize / 4);
							g.setColor(0);
					    	g.fillRect(col*4 + Tank.canvas.originX, row*4 + Tank.canvas.originY, 4, 4);
							Tank.canvas.tileMap[cellIndex] = 0;
						} else if (Tank.canvas.tileMap[cellIndex] >= 4) {
							// Game over			
							Tank.canvas.lost = true;
							g.setColor(0);
					    	g.fillRect(
					    		Tank.canvas.originX + Tank.canvas.fieldSize/2 - 8,
					    		Tank.canvas.originY + Tank.canvas.fieldHeight - 16,
					    		16,
					    		16);									
						}
						cellIndex++;
						if ((cellIndex % (Tank.canvas.fieldSize / 4)) == 0)
							break;
					}
					break;
			}

			// The same call falls into the exploded branch, so the first explosion frame appears
			// at once.
			exploded = true;
			explodeTimer = 4;
		}

		if (exploded) {
			// Remove bullet
			g.fillRect(posX, posY, frameWidth, frameHeight);
			
			// Draw explosion
			g.drawImage(explosionImage, explodeX, explodeY, Graphics.TOP | Graphics.LEFT);
			
			// Example: the timer set to 4 counts 4, 3, 2, 1, 0 over five calls; on the call where
			// it is already 0, the explosion is drawn and then erased, and the bullet is marked
			// dead.
			if (explodeTimer > 0)
				explodeTimer--;
			else {
				g.fillRect(explodeX, explodeY, explosionImage.getWidth(), explosionImage.getHeight());
				exploded = false;
				alive = false;
			}
			
			// An exploding bullet never moves again.
			return;
		} else {
			switch (direction) {
				case 1: // left
					// Moving left leaves a strip speed pixels wide at the old right edge, which
					// starts at the new posX + frameWidth.
					posX -= speed;
					currentImage = leftImage;
					cleanX = posX + frameWidth;
					cleanY = posY;
					cleanSizeX = speed;
					cleanSizeY = frameHeight;
					break;
				case 2: // right
					posX += speed;
					currentImage = rightImage;
					// Moving right leaves the strip just behind the new left edge.
					cleanX = posX - speed;
					cleanY = posY;
					cleanSizeX = speed;
					cleanSizeY = frameHeight;
					break;
				case 3: // up
					posY -= speed;
					currentImage = upImage;
					cleanX = posX;
					cleanY = posY + frameHeight;
					cleanSizeX = frameWidth;
					cleanSizeY = speed;
					break;
				case 4: // down
					posY += speed;
					currentImage = downImage;
					cleanX = posX;
					cleanY = posY - speed;
					cleanSizeX = frameWidth;
					cleanSizeY = speed;
					break;
			}
		}

		// Mount new position
		g.fillRect(cleanX, cleanY, cleanSizeX, cleanSizeY);
		// The vacated strip is cleared before the new frame is drawn, so the frame itself is not
		// covered.
		g.drawImage(currentImage, posX, posY, Graphics.TOP | Graphics.LEFT);
	}
	
	// Collision detection between bullet and terrain
	boolean collidesWithTerrain() {
		// Works in field-relative pixels; tiles are 4x4 pixels, with fieldSize/4 tiles per row.
		boolean collided = false;
		int bulletX = posX - Tank.canvas.originX;
		int bulletY = posY - Tank.canvas.originY;
		int i, row;

		switch (direction & 0x0000000F) {
			case 1:	// left
				bulletX -= speed;
				// Centres the explosion on the bullet with a 3-pixel offset.
				explodeX = posX - explosionImage.getWidth()/2 + 3;
				explodeY = posY - explosionImage.getHeight()/2 + 3;
				
				// Check border
				if (bulletX < speed) {
					collided = true;
					cellIndex = 65535;
					explodeX = Tank.canvas.originX;					
					break;
				} else {
					collided = false;
					// The strip to destroy starts one row above the bullet (at the top row, none
					// being above it) so the four-cell strip covers its neighbourhood.
					cellIndex = bulletX/4 + Math.max(bulletY/4 - 1, 0) * (Tank.canvas.fieldSize / 4);
					// First tile checked: the leading column at the bullet's top row. Example:
					// with fieldSize 128 (32 tiles per row), bulletX 36 and bulletY 60, i = 9 +
					// 15*32 = 489, and cellIndex = 9 + 14*32 = 457.
					i = bulletX/4 + (bulletY/4) * (Tank.canvas.fieldSize / 4);
				}	
				
				// Scans down the leading column through the row of the bullet's bottom edge; any
				// nonzero tile is a hit. Example: with frameHeight 8, the last row is (60+7)/4 =
				// 16, so tiles 489 and 521 are checked.
				while (i <= bulletX/4 + (((bulletY + frameHeight - 1)/4)) * (Tank.canvas.fieldSize / 4) + 1) {
					if (Tank.canvas.tileMap[i] != 0) {
						collided = true;
						break;
					}
					i += (Tank.canvas.fieldSize / 4);
				}
				break;
			case 2:	// right
				// The leading edge for a rightward move is the right side after moving.
				bulletX += frameWidth + speed;
				explodeX = posX - explosionImage.getWidth()/2 + 3;
				explodeY = posY - explosionImage.getHeight()/2 + 3;
				
				// Check border
				if (bulletX > Tank.canvas.fieldSize - speed) {
					collided = true;
					cellIndex = 65535;
					// Pins the explosion so that its right side meets the field's right edge.
					explodeX = Tank.canvas.originX + Tank.canvas.fieldSize - explosionImage.getWidth();					
					break;
				} else {
					collided = false;
					cellIndex = bulletX/4 + Math.max(bulletY/4 - 1, 0) * (Tank.canvas.fieldSize / 4);
					i = bulletX/4 + (bulletY/4) * (Tank.canvas.fieldSize / 4);
				}	
				
				while (i <= bulletX/4 + (((bulletY + frameHeight - 1)/4)) * (Tank.canvas.fieldSize / 4) + 1) {
					if (Tank.canvas.tileMap[i] != 0) {
						collided = true;
						break;
					}
					i += (Tank.canvas.fieldSize / 4);
				}
				break;
			case 3:	// up
				bulletY -= speed;
				explodeX = posX - explosionImage.getWidth()/2 + 3;
				explodeY = posY - explosionImage.getHeight()/2 + 3;
				
				// Check border
				if (bulletY < speed) {
					collided = true;
					cellIndex = 65535;
					explodeY = Tank.canvas.originY;					
					break;
				} else {
					collided = false;
					// The strip to destroy starts one column left of the bullet (at the left
					// column, none being left of it) so the four cells span around it.
					cellIndex = Math.max(bulletX/4 - 1, 0) + (bulletY/4) * (Tank.canvas.fieldSize / 4);
					// Up or down: check the tiles along the leading row, from the bullet's left
					// column to the column of its right edge.
					i = bulletX/4 + bulletY/4 * (Tank.canvas.fieldSize / 4);
				}	
				
				while (i <= ((bulletY/4)) * (Tank.canvas.fieldSize / 4) + ((bulletX + frameWidth - 1)/4)) {
					if (Tank.canvas.tileMap[i] != 0) {
						collided = true;
						break;
					}
					i++;
				}
				break;
			case 4:	// down
				// The leading edge for a downward move is the bottom side after moving.
				bulletY += frameHeight + speed;
				explodeX = posX - explosionImage.getWidth()/2 + 3;
				explodeY = posY - explosionImage.getHeight()/2 + 3;
				
				// Check border
				if (bulletY > Tank.canvas.fieldHeight - speed) {
					collided = true;
					cellIndex = 65535;
					explodeY = Tank.canvas.originY + Tank.canvas.fieldHeight - explosionImage.getHeight();					
					break;
				} else {
					collided = false;
					cellIndex = Math.max(bulletX/4 - 1, 0) + (bulletY/4) * (Tank.canvas.fieldSize / 4);
					i = bulletX/4 + bulletY/4 * (Tank.canvas.fieldSize / 4);
				}	
				
				while (i <= ((bulletY/4)) * (Tank.canvas.fieldSize / 4) + ((bulletX + frameWidth - 1)/4)) {
					if (Tank.canvas.tileMap[i] != 0) {
						collided = true;
						break;
					}
					i++;
				}
				break;
		}
		
		return collided;
	}
	
	// Collision detection with other objects
	boolean overlaps (int x, int y, int size, int height) {
		// Treats the other object as a square of side size.
		boolean overlap = false;
		
		// Standard rectangle overlap test; touching edges do not count as overlap. height is not
		// used: the other object is taken as a square of side size.
		if (posX < (x + size) && (posX + frameWidth) > x &&
		    posY < (y + size) && (posY + frameHeight) > y)
			overlap = true;	
		
		return overlap;
		
	}
}
