/*
 * Runs the exploration map. loadMap reads a map record from a stream (tile layers and collision
 * from an entry of /mapdata.bin, encounter data, region entries, objects and actors), appends the
 * player's actor, then swaps the image cache to the sheets this map names. Each frame, update
 * advances tile animations, moves the camera towards a startMove target or after the player, and
 * either drives the save menu while it is open or updates the actors. paint draws the base tiles
 * into one of two alternating screen buffers, reusing the other buffer shifted by the scroll when
 * it can, and then layers effects, depth-sorted actors, the overlay, soft-key icons and the menu
 * on top. offsetX/offsetY, dirty, prevOffsetX/Y and bufferIndex tie these steps together, and
 * loadMap must have filled the tile arrays before update or paint can use them.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapScene extends MenuScreen {
   /**
    * Base tile layer, one byte per cell in row-major order (index row * width + col); cells of 0
    * or below are never drawn.
    */
   public byte[] tiles;
   /**
    * Second tile layer with the same layout, allocated only when mapType is above 2 and null
    * otherwise; paint draws it again over the actors.
    */
   public byte[] overlay;
   /**
    * Per-cell collision bytes with the same layout, handed to each actor through setMap and
    * written by setTile for any layer number other than 0 or 1.
    */
   public byte[] collision;
   public int width;
   public int height;
   public int mapType;                      // above 2 the map data carries an overlay layer
   public String mapName;
   /**
    * Current tile of animation i at index i + 1; index 0 is unused. Allocated only when the map
    * declares at least one animation.
    */
   public byte[] tileAnim;
   /**
    * One byte array per animation: element 0 is the frame delay, elements 1 onward the tile ids
    * cycled through, and element 1 is also the id that marks animated cells.
    */
   private Vector animFrames = new Vector();
   /**
    * Element 0 is used as the battle scene when the engine reports 0, followed by four shorts per
    * enemy: its id, then one weight each for groups of 1, 2 and 3. Null when the map has no
    * encounters.
    */
   public short[] enemyData;
   /**
    * spawnTable[k][i] is enemy i's weight when k + 1 enemies are rolled, copied out of enemyData.
    */
   private byte[][] spawnTable;
   public boolean canSave;
   public int level;
   /**
    * Steps left before the next encounter; tickEncounter fires once the value has gone below zero.
    */
   public int encounterTimer;
   public Object[] objects;
   /**
    * x, y of each loaded actor, stored at 2 * i and 2 * i + 1 in read order.
    */
   public short[] positions;
   /**
    * Names of sheets this scene has loaded into ImageCache, used to release those the next map
    * does not need.
    */
   public Vector sprites;
   public Vector mapObjects = new Vector();
   /**
    * Screen position of the map's top-left corner; zero or negative on an axis where the map is
    * larger than the screen, positive where it is centred.
    */
   public int offsetX;
   public int offsetY;
   /**
    * Actor the camera follows; set to the hero on load and cleared by startMove.
    */
   public Actor player;
   private boolean moving;
   private int moveSpeed;
   /**
    * Visible actors, rebuilt on every paint in drawing order.
    */
   private Vector drawList = new Vector();
   private int frameCounter;
   private int targetX;
   private int targetY;
   private int lastDx;
   private int lastDy;
   /**
    * Visible tile range computed by paint; first values are inclusive, last values exclusive, and
    * drawTileLayer uses the range of the latest paint.
    */
   private int firstCol;
   private int lastCol;
   private int firstRow;
   private int lastRow;
   /**
    * Offsets as of the last camera move or paint, so paint can shift the previous buffer by the
    * difference.
    */
   private int prevOffsetX;
   private int prevOffsetY;
   /**
    * When set, the next paint redraws the whole buffered tile area instead of shifting the
    * previous frame.
    */
   private boolean dirty;
   /**
    * Which of the two Util buffers paint draws into this frame; the other one holds the previous
    * frame.
    */
   private int bufferIndex;
   /**
    * Layout records from readEntries, searched in order by findEntries.
    */
   private Object[] entries;
   private Vector choiceMenu;
   private Vector saveSlots;
   private boolean menuOpen;
   private MenuController menu;
   /**
    * Text shown beside each save slot, filled by setMenuOpen from vars[1] to vars[3].
    */
   private String[] saveNames;

   /**
    * Builds the two menu lists, saveSlots first and the two-entry choiceMenu second, and hands
    * both to a MenuController together with one row of layout numbers per list.
    */
   public MapScene(GameEngine engine) {
      super(engine);
      this.mapName = "";
      this.sprites = new Vector();
      this.dirty = true;
      this.bufferIndex = 0;
      this.choiceMenu = new Vector();
      this.saveSlots = new Vector();
      this.menu = new MenuController(new Vector[]{this.saveSlots, this.choiceMenu}, new short[][]{{104, 3, 0, 1, 0, -1, -1}, {48, 2, 0, 0, 1, -1, -1}});
      this.menuOpen = false;
      this.saveNames = new String[3];
      Util.addItems(this.saveSlots, new String[]{"\u5b58\u6863\u4e00", "\u5b58\u6863\u4e8c", "\u5b58\u6863\u4e09"}, null, new int[]{1, 1, 1});
      Util.addItems(this.choiceMenu, new String[]{"\u786e\u5b9a", "\u53d6\u6d88"}, null, null);
      this.menu.menuThick = 5;
   }

   /**
    * With reset, painting restarts at buffer 0, animation timing restarts, and the next paint
    * redraws every tile instead of shifting the old buffer.
    */
   public final void activate(boolean reset) {
      if (reset) {
         this.bufferIndex = 0;
         this.frameCounter = 0;
         this.dirty = true;
      }

   }

   /**
    * Replaces the current map with one read from stream and places the hero at playerX, playerY
    * facing playerDirection. Old layers and objects are dropped and garbage collected first, so
    * their memory is free before the new arrays are allocated.
    */
   public final void loadMap(DataInputStream stream, int level, int playerX, int playerY, int playerDirection) {
      this.mapObjects.removeAllElements();
      this.animFrames.removeAllElements();
      this.objects = null;
      this.entries = null;
      this.collision = null;
      this.overlay = null;
      this.tiles = null;
      System.gc();
      this.level = level;
      Vector neededImages = new Vector();

      try {
         // Fields must be read in exactly this order: map picture, map data entry, enemy data,
         // save flag, entries, objects, then actors.
         this.mapName = "mappic_" + stream.readUnsignedByte();
         neededImages.addElement(this.mapName);
         // The map picture and the map data are chosen by separate bytes: the second selects the
         // entry of /mapdata.bin that readMapData parses through Util.entryStream before
         // closeEntry releases it.
         Util.openEntry("/mapdata.bin", stream.readUnsignedByte());
         this.readMapData(Util.entryStream);
         Util.closeEntry();
         System.gc();
         this.enemyData = Util.readShorts(stream);
         // Example: 9 shorts give (9 - 1) / 4 = 2 enemies, with ids at indices 1 and 5 and weights
         // at 2 to 4 and 6 to 8.
         if (this.enemyData != null) {
            this.spawnTable = new byte[3][(this.enemyData.length - 1) / 4];

            for(int i = 0; i < this.spawnTable[0].length; ++i) {
               this.spawnTable[0][i] = (byte)this.enemyData[i * 4 + 2];
               this.spawnTable[1][i] = (byte)this.enemyData[i * 4 + 3];
               this.spawnTable[2][i] = (byte)this.enemyData[i * 4 + 4];
            }
         }

         this.canSave = stream.readBoolean();
         this.entries = readEntries(stream);
         this.objects = Util.readObjects(stream);
         // Actors follow as a count and then one record each, and the field reads below must stay
         // in this order. setMap needs width, height and collision, so readMapData has to run
         // first.
         int count = stream.readInt();
         this.positions = new short[count * 2];

         for(int i = 0; i < count; ++i) {
            byte id = stream.readByte();
            String name = Util.readString(stream);
            short x = stream.readShort();
            this.positions[i * 2] = x;
            short y = stream.readShort();
            this.positions[i * 2 + 1] = y;
            byte facing = stream.readByte();
            byte frame = stream.readByte();
            byte speed = stream.readByte();
            byte moveType = stream.readByte();
            Palette palette = ImageCache.getPalette(Util.readString(stream));
            String sprite = "sprite_" + Util.readString(stream);
            neededImages.addElement(sprite);
            CommandHandler behavior = ImageCache.getBehavior(Util.readString(stream));
            Trigger trigger = Util.readTrigger(stream);
            byte flags = stream.readByte();
            Object[] params = Util.readObjects(stream);
            Actor actor = new Actor(id, name, x, y, facing, frame, speed, moveType, palette, sprite, behavior, trigger, flags, params);
            actor.setMap(this.width, this.height, this.collision);
            this.mapObjects.addElement(actor);
         }

         // The hero is built from engine state rather than the stream, added last with id 0 and
         // the "manual" behavior, and becomes the camera target; centerOnPlayer needs player set
         // and the map size read.
         neededImages.addElement(engine.playerSprite);
         Actor hero = new Actor(0, ((Actor)engine.party.elementAt(0)).name, playerX, playerY, (byte)playerDirection, (byte)0, engine.playerSpeed, (byte)2, ImageCache.getPalette(engine.playerPalette), engine.playerSprite, ImageCache.getBehavior("manual"), null, (byte)0, null);
         hero.setMap(this.width, this.height, this.collision);
         hero.isPlayer = true;
         this.mapObjects.addElement(hero);
         this.player = hero;
         this.centerOnPlayer();
         stream.close();
      } catch (Exception e) {
      }

      // If any read throws, the rest of the record is skipped and execution resumes here, so the
      // cache work below still runs with whatever had been loaded.
      System.gc();

      // Releases sheets from the previous map that this map does not name; the index is stepped
      // back after each removal so the element shifted into its place is still checked.
      for(int i = 0; i < this.sprites.size(); ++i) {
         if (neededImages.indexOf(this.sprites.elementAt(i)) == -1) {
            ImageCache.release((String)this.sprites.elementAt(i));
            this.sprites.removeElementAt(i--);
         }
      }

      System.gc();
      // Battle graphics are loaded only on maps with encounter data and released on maps without.
      if (this.enemyData != null) {
         Util.openEntry("/effect.bin", -1);
         ImageCache.loadEffects(Util.entryStream);
         Util.closeEntry();
         ImageCache.loadFrames("/other/23.png", "cursor", 2);
         ImageCache.loadFrames("/other/24.png", "cursor1", 4);
         ImageCache.loadFrames("/other/43.png", "subhp", 10);
         ImageCache.loadFrames("/other/44.png", "addhp", 10);
         ImageCache.loadFrames("/other/45.png", "submp", 10);
         ImageCache.loadFrames("/other/46.png", "addmp", 10);
         ImageCache.loadFrames("/other/36.png", "fightnums", 10);
         ImageCache.loadImage("/other/37.png", "barback");
         ImageCache.loadImage("/other/52.png", "miss");
         ImageCache.loadSheet("/other/38.png", "menufont", 34, 18);
      } else {
         ImageCache.releaseEffects();
         ImageCache.release("cursor");
         ImageCache.release("cursor1");
         ImageCache.release("subhp");
         ImageCache.release("addhp");
         ImageCache.release("submp");
         ImageCache.release("addmp");
         ImageCache.release("fightnums");
         ImageCache.release("barback");
         ImageCache.release("menufont");
         ImageCache.release("miss");
      }

      System.gc();

      // Names containing "mappic" come from /mappic.bin as 16 x 16 tiles, everything else from
      // /sprite.bin as 18 x 32 frames; each name is recorded once in sprites for the next release
      // pass.
      for(int i = 0; i < neededImages.size(); ++i) {
         String name = (String)neededImages.elementAt(i);
         if (name.indexOf("mappic") > -1) {
            ImageCache.loadSheet("/mappic.bin", name, 16, 16);
         } else {
            ImageCache.loadSheet("/sprite.bin", name, 18, 32);
         }

         if (this.sprites.indexOf(name) == -1) {
            this.sprites.addElement(name);
         }
      }

      System.gc();
      // Starts the new map with a fresh encounter countdown, buffer 0 and a full redraw on the
      // next paint.
      this.resetEncounterTimer();
      this.bufferIndex = 0;
      this.frameCounter = 0;
      this.dirty = true;
      engine.loadingMap = false;
   }

   /**
    * Reads width and height as ints, then mapType, then width * height bytes per layer in the
    * order tiles, overlay (only when mapType > 2) and collision, then the animation list. Each
    * animation is a count n followed by n + 1 bytes, so a count of 3 yields a four-byte array such
    * as {delay, a, b, c}. An exception ends reading and leaves later fields as they were.
    */
   private void readMapData(DataInputStream stream) {
      try {
         this.width = stream.readInt();
         this.height = stream.readInt();
         this.mapType = stream.readByte();
         int size = this.width * this.height;
         this.tiles = new byte[size];
         stream.readFully(this.tiles, 0, size);
         if (this.mapType > 2) {
            this.overlay = new byte[size];
            stream.readFully(this.overlay, 0, size);
         }

         this.collision = new byte[size];
         stream.readFully(this.collision, 0, size);
         byte animCount = stream.readByte();
         if (animCount > 0) {
            this.animFrames.removeAllElements();
            this.tileAnim = new byte[animCount + 1];

            for(int i = 0; i < animCount; ++i) {
               byte[] frames = new byte[stream.readByte() + 1];

               for(int j = 0; j < frames.length; ++j) {
                  frames[j] = stream.readByte();
               }

               this.animFrames.addElement(frames);
            }
         }

         stream.close();
      } catch (Exception e) {
      }

   }

   /**
    * Turns the entries text into Layout objects: splitting with '$' and '#' gives groups whose
    * element 0 is a point list and element 1 a command list. Points are split with '/' and ',' and
    * each pair is parsed into a short[2] of x and y; commands are split with ';' and ' '. Null or
    * empty text gives null, and a non-numeric coordinate makes Integer.parseInt throw into
    * loadMap's catch.
    */
   private static Object[] readEntries(DataInputStream stream) {
      String text = Util.readString(stream);
      if (text != null && text.length() > 0) {
         Object[] groups = Util.splitGroups(text, '$', '#');
         int count = groups.length;
         Object[] result = new Object[count];

         for(int i = 0; i < count; ++i) {
            Object[] pairs = Util.splitGroups(((String[])groups[i])[0], '/', ',');
            Object[] points = new Object[pairs.length];

            for(int j = 0; j < pairs.length; ++j) {
               String[] pair = (String[])pairs[j];
               short[] point = new short[2];
               point[0] = (short)Integer.parseInt(pair[0]);
               point[1] = (short)Integer.parseInt(pair[1]);
               points[j] = point;
            }

            Object[] commands = Util.splitGroups(((String[])groups[i])[1], ';', ' ');
            result[i] = new Layout(points, commands);
         }

         return result;
      } else {
         return null;
      }
   }

   /**
    * Returns the result of the first Layout, in load order, whose find matches x, y, or null when
    * there are no entries or none matches.
    */
   public final Object[] findEntries(int x, int y) {
      if (this.entries != null) {
         for(int i = 0; i < this.entries.length; ++i) {
            Object[] found = ((Layout)this.entries[i]).find(x, y);
            if (found != null) {
               return found;
            }
         }
      }

      return null;
   }

   /**
    * Changes the sprite of the actor with id 0 and loads the sheet from /sprite.bin only if this
    * scene has not recorded it yet; nothing happens when no such actor exists.
    */
   public final void setSprite(String sprite) {
      Actor actor = this.getObject(0);
      if (actor != null) {
         actor.spriteName = sprite;
         if (this.sprites.indexOf(sprite) == -1) {
            ImageCache.loadSheet("/sprite.bin", sprite, 18, 32);
            this.sprites.addElement(sprite);
         }
      }

   }

   /**
    * The countdown restarts at 12 plus Util.random(6), so the steps between encounter rolls vary.
    */
   public final void resetEncounterTimer() {
      this.encounterTimer = Util.random(6) + 12;
   }

   /**
    * Starts a camera pan to screen-centre target x, y at speed per step and is ignored while a pan
    * is running. Clearing player stops update from following the hero, and the lock count taken
    * here is released by update when moveCameraStep reports arrival.
    */
   public final void startMove(int x, int y, int speed) {
      if (!this.moving) {
         this.targetX = x;
         this.targetY = y;
         this.moveSpeed = speed;
         this.player = null;
         this.moving = true;
         ++engine.lockCount;
      }

   }

   /**
    * Adds an actor unless the same one is already listed.
    */
   public final void addObject(Actor actor) {
      if (this.mapObjects.indexOf(actor) < 0) {
         this.mapObjects.addElement(actor);
      }

   }

   /**
    * Disposes the first actor with this id and removes it from mapObjects; unknown ids are
    * ignored.
    */
   public final void removeObject(int id) {
      Actor actor = this.getObject(id);
      if (actor != null) {
         actor.dispose();
         this.mapObjects.removeElementAt(this.mapObjects.indexOf(actor));
      }

   }

   /**
    * Linear search returning the first actor with the given id in list order, or null.
    */
   public final Actor getObject(int id) {
      for(int i = 0; i < this.mapObjects.size(); ++i) {
         Actor actor = (Actor)this.mapObjects.elementAt(i);
         if (actor.id == id) {
            return actor;
         }
      }

      return null;
   }

   /**
    * Sets active on every actor; paint shows the soft-key icons only while the hero is active.
    */
   public final void setAllObjectFlags(boolean active) {
      for(int i = 0; i < this.mapObjects.size(); ++i) {
         ((Actor)this.mapObjects.elementAt(i)).active = active;
      }

   }

   /**
    * The post-decrement compares the old value, so a timer at 0 waits one more call. Group size: a
    * roll under 29 gives one enemy, 29 to 68 two, and 69 or more three.
    */
   public final void tickEncounter() {
      if (this.enemyData != null && this.encounterTimer-- < 0) {
         this.resetEncounterTimer();
         int count = 1;
         int roll = Util.random(100);
         if (roll >= 29) {
            count = 2;
         }

         if (roll >= 69) {
            count = 3;
         }

         // The command holds "fight", "1", "1", the battle scene, the enemy count and then one
         // enemy id per slot; a nonzero scene from the engine replaces enemyData[0].
         String[] command = new String[count + 5];
         command[0] = "fight";
         command[1] = "1";
         command[2] = "1";
         int scene = engine.getBattleScene();
         if (scene == 0) {
            command[3] = String.valueOf(this.enemyData[0]);
         } else {
            command[3] = String.valueOf(scene);
         }

         command[4] = String.valueOf(count);
         byte[] weights = this.spawnTable[count - 1];

         // Each enemy is a cumulative-weight pick: with weights {30, 70}, a pick of 45 passes 30
         // and stops at 100, choosing the second enemy's id. If the weights add up to less than
         // the pick, that slot stays null.
         for(int i = 0; i < count; ++i) {
            int pick = Util.random(100);
            int sum = 0;

            for(int j = 0; j < weights.length; ++j) {
               sum += weights[j];
               if (pick <= sum) {
                  command[i + 5] = String.valueOf(this.enemyData[j * 4 + 1]);
                  break;
               }
            }
         }

         Game.clearInput();
         engine.runCommand(command, false);
      }

   }

   /**
    * Shifts the camera by dx, dy within the map bounds after saving the old offset in
    * prevOffsetX/Y. An axis where the map fits on screen is centred instead: a 10-tile (160 px)
    * map on a 176 px screen gets offset 8. Otherwise the offset stays between screenWidth -
    * mapWidth and 0, for example -224 to 0 for a 400 px map on a 176 px screen.
    */
   private void clampOffset(int dx, int dy) {
      int screenWidth = Screen.width;
      int screenHeight = Screen.height;
      this.prevOffsetX = this.offsetX;
      this.prevOffsetY = this.offsetY;
      int mapWidth = this.width * 16;
      if (mapWidth <= screenWidth) {
         this.offsetX = (screenWidth - mapWidth) / 2;
      } else {
         this.offsetX += dx;
         if (this.offsetX > 0) {
            this.offsetX = 0;
         }

         if (this.offsetX + mapWidth < screenWidth) {
            this.offsetX = screenWidth - mapWidth;
         }
      }

      int mapHeight = this.height * 16;
      if (mapHeight <= screenHeight) {
         this.offsetY = (screenHeight - mapHeight) / 2;
         return;
      }

      this.offsetY += dy;
      if (this.offsetY > 0) {
         this.offsetY = 0;
      }

      if (this.offsetY + mapHeight < screenHeight) {
         this.offsetY = screenHeight - mapHeight;
      }

   }

   /**
    * Computes the shift that puts the centre of the player's 18 x 32 frame at the screen centre.
    * Example: screen width 176, offsetX 0 and player.x 200 give dx = 88 - 0 - 200 - 9 = -121,
    * which clampOffset then bounds by the map edges.
    */
   private void centerOnPlayer() {
      int dx = Screen.width / 2 - this.offsetX - this.player.x - 9;
      int dy = Screen.height / 2 - this.offsetY - this.player.y - 16;
      if (dx != 0 || dy != 0) {
         this.clampOffset(dx, dy);
      }
   }

   // Moves the camera one step towards the target; true once it has arrived.
   private boolean moveCameraStep() {
      int dx = Screen.width / 2 - this.offsetX - this.targetX;
      int dy = Screen.height / 2 - this.offsetY - this.targetY;
      // Steps along the longer axis by at most moveSpeed and scales the other axis to match: dx
      // -40, dy 10 and speed 4 give stepX -4 and stepY 10 * -4 / -40 = 1. Arrival is also reported
      // when the distance is unchanged since the last step, as happens when clamping holds the
      // camera at a map edge.
      if (this.moveSpeed > 0) {
         if (this.lastDx == dx && this.lastDy == dy || dx == 0 && dy == 0) {
            return true;
         }

         int stepX;
         int stepY;
         if (Math.abs(dx) >= Math.abs(dy)) {
            stepX = Math.abs(dx) > this.moveSpeed ? Util.sign(dx) * this.moveSpeed : dx;
            stepY = dy * stepX / dx;
         } else {
            stepY = Math.abs(dy) > this.moveSpeed ? Util.sign(dy) * this.moveSpeed : dy;
            stepX = dx * stepY / dy;
         }

         this.clampOffset(stepX, stepY);
         this.lastDx = dx;
         this.lastDy = dy;
         return false;
      } else {
         // A speed of zero or less jumps straight to the target in one call.
         this.clampOffset(dx, dy);
         return true;
      }
   }

   /**
    * Changes one cell: layer 0 writes tiles and also draws a positive tile at once into the
    * current buffer, layer 1 writes overlay, and any other number writes collision. Setting dirty
    * makes the next paint redraw the whole buffer.
    */
   public final void setTile(int layer, int col, int row, int tile) {
      byte[] target;
      switch(layer) {
      case 0:
         target = this.tiles;
         if (tile > 0) {
            ImageCache.get(this.mapName).drawFrame(Util.bufferGraphics[this.bufferIndex], tile, this.offsetX + (col + 1) * 16, this.offsetY + (row + 1) * 16);
         }
         break;
      case 1:
         target = this.overlay;
         break;
      default:
         target = this.collision;
      }

      target[row * this.width + col] = (byte)tile;
      this.dirty = true;
   }

   /**
    * Draws the base tiles of one line: with horizontal, row line across columns from to to - 1,
    * otherwise column line across rows from to to - 1. Only the tiles layer is read here.
    */
   private void drawColumnRow(Graphics graphics, SpriteSheet sheet, boolean horizontal, int from, int to, int line) {
      int linePos = line * 16;

      for(int i = from; i < to; ++i) {
         int index;
         int x;
         int y;
         if (horizontal) {
            index = line * this.width + i;
            x = this.offsetX + i * 16;
            y = this.offsetY + linePos;
         } else {
            index = i * this.width + line;
            x = this.offsetX + linePos;
            y = this.offsetY + i * 16;
         }

         byte tile = this.tiles[index];
         if (tile > 0) {
            sheet.drawFrame(graphics, this.animated(tile), x, y);
         }
      }

   }

   // A tile that is the first frame of an animation is drawn as its current frame.
   private byte animated(byte tile) {
      for(int i = 0; i < this.animFrames.size(); ++i) {
         if (((byte[])this.animFrames.elementAt(i))[1] == tile) {
            return this.tileAnim[i + 1];
         }
      }

      return tile;
   }

   /**
    * Draws the visible part of a layer over the range computed in paint, stepping x and y by 16
    * per cell instead of recomputing them.
    */
   private void drawTileLayer(Graphics graphics, SpriteSheet sheet, byte[] layer) {
      int startX = this.firstCol * 16;
      int y = this.offsetY + this.firstRow * 16;

      for(int row = this.firstRow; row < this.lastRow; ++row) {
         int x = this.offsetX + startX;
         int rowStart = row * this.width;

         for(int col = this.firstCol; col < this.lastCol; ++col) {
            byte tile = layer[rowStart + col];
            if (tile > 0) {
               sheet.drawFrame(graphics, this.animated(tile), x, y);
            }

            x += 16;
         }

         y += 16;
      }

   }

   /**
    * Runs once per frame: tile animation, frame count, camera, then either the menu or the actors.
    */
   public final void update() {
      if (this.tileAnim != null) {
         for(int i = 0; i < this.animFrames.size(); ++i) {
            // Example: frames {3, 10, 11, 12} and frameCounter 7 give 7 / 3 = 2 and 2 % 3 = 2, so
            // element 3, tile 12, is current.
            byte[] frames = (byte[])this.animFrames.elementAt(i);
            // frames[0] is the frame delay, the rest are tile ids
            byte tile = frames[this.frameCounter / frames[0] % (frames.length - 1) + 1];
            // A new frame redraws the buffered layer, which animated() reads tileAnim for.
            if (this.tileAnim[i + 1] != tile) {
               this.dirty = true;
            }
            this.tileAnim[i + 1] = tile;
         }
      }

      ++this.frameCounter;
      // A pan started by startMove takes precedence; otherwise the camera follows player every
      // frame.
      if (this.moving) {
         if (this.moveCameraStep()) {
            this.moving = false;
            --engine.lockCount;
         }
      } else if (this.player != null) {
         this.centerOnPlayer();
      }

      // While the menu is open and the message box is closed, input goes to the menu and the
      // actors are not updated; dialogState 5 closes the menu.
      if (this.menuOpen && engine.messageBox.isClosed()) {
         Util.handleMenuInput(engine);
         if (Util.dialogState == 5) {
            this.setMenuOpen(false);
            Util.dialogState = 0;
         }

         int action = this.menu.update();
         int menuId = this.menu.getMode(MenuController.current);
         int selected = this.menu.getCursor(MenuController.current);
         // Mode 0: action 2 records the cursor as a 1-based slot, and for cursors 1 and 2 under
         // Options.slotLock a slot that GameEngine.isSlotUnlocked rejects sets dialogState 1 and
         // menu.back; action 3 closes the menu. Mode 1: action 2 on the first entry stores the
         // slot in vars[0], runs "asave" and closes, and any action 2 sets menu.back.
         switch(menuId) {
         case 0:
            if (action == 2) {
               Util.selectedSlot = selected + 1;
               if (selected > 0 && selected < 3 && Options.slotLock) {
                  int lockIndex = -1;
                  if (selected == 1) {
                     lockIndex = 0;
                  } else if (selected == 2) {
                     lockIndex = 1;
                  }

                  if (lockIndex != -1 && !GameEngine.isSlotUnlocked(lockIndex)) {
                     Util.dialogState = 1;
                     this.menu.back = 1;
                  }
                  return;
               }
               break;
            }

            if (action == 3) {
               this.setMenuOpen(false);
               return;
            }
            break;
         case 1:
            if (action == 2) {
               if (selected == 0) {
                  engine.vars[0] = Util.selectedSlot;
                  engine.runCommand(new String[]{"asave"}, true);
                  this.setMenuOpen(false);
               }

               this.menu.back = 1;
            }
            break;
         default:
            break;
         }
         return;
      }

      // An open menu waiting on the message box also keeps the actors still.
      if (this.menuOpen) {
         return;
      }

      // Actors update in list order.
      for(int i = 0; i < this.mapObjects.size(); ++i) {
         ((Actor)this.mapObjects.elementAt(i)).update();
      }
   }

   /**
    * Draws one frame. Base tiles go into the buffer at bufferIndex, which is then copied to the
    * screen, and bufferIndex flips at the end so the next frame can reuse this one. A
    * customBackground from the engine replaces the whole tile step.
    */
   public final void paint(Graphics graphics) {
      int screenWidth = Screen.width;
      int screenHeight = Screen.height;
      SpriteSheet sheet = ImageCache.get(this.mapName);
      int nextBuffer = (this.bufferIndex + 1) % 2;
      if (engine.customBackground == null) {
         Graphics buffer = Util.bufferGraphics[this.bufferIndex];
         buffer.setClip(0, 0, screenWidth, screenHeight);
         buffer.setColor(0);
         buffer.fillRect(0, 0, screenWidth, screenHeight);
         if (sheet != null) {
            // Example: width 30, offsetX -100 and a 176 px screen give firstCol 6 and lastCol 30 -
            // (24 * 16 - 176) / 16 + 1 = 18, so columns 6 to 17 are drawn. Rows use the same
            // formula.
            this.firstCol = -this.offsetX / 16;
            if (this.firstCol < 0) {
               this.firstCol = 0;
            }

            this.lastCol = this.width - ((this.width - this.firstCol) * 16 - screenWidth) / 16 + 1;
            if (this.lastCol > this.width) {
               this.lastCol = this.width;
            }

            this.firstRow = -this.offsetY / 16;
            if (this.firstRow < 0) {
               this.firstRow = 0;
            }

            this.lastRow = this.height - ((this.height - this.firstRow) * 16 - screenHeight) / 16 + 1;
            if (this.lastRow > this.height) {
               this.lastRow = this.height;
            }

            // The incremental path repaints only two edge lines per side, so a scroll of more than
            // 16 px on either axis needs a full redraw.
            if (Math.abs(this.prevOffsetX - this.offsetX) > 16 || Math.abs(this.prevOffsetY - this.offsetY) > 16) {
               this.dirty = true;
            }

            if (this.dirty) {
               this.drawTileLayer(buffer, sheet, this.tiles);
               if (this.overlay != null) {
                  this.drawTileLayer(buffer, sheet, this.overlay);
               }

               this.dirty = false;
            } else {
               // reuse the previous frame shifted by the scroll and redraw the exposed edges
               int dx = this.offsetX - this.prevOffsetX;
               int dy = this.offsetY - this.prevOffsetY;
               buffer.drawImage(Util.bufferImages[nextBuffer], dx, dy, 0);
               // dx < 0 means the map moved left and new columns appeared on the right, so the
               // last two visible columns are repainted; the other three cases mirror this.
               if (dx < 0) {
                  this.drawColumnRow(buffer, sheet, false, this.firstRow, this.lastRow, this.lastCol - 1);
                  this.drawColumnRow(buffer, sheet, false, this.firstRow, this.lastRow, this.lastCol - 2);
               }

               if (dx > 0) {
                  this.drawColumnRow(buffer, sheet, false, this.firstRow, this.lastRow, this.firstCol);
                  this.drawColumnRow(buffer, sheet, false, this.firstRow, this.lastRow, this.firstCol + 1);
               }

               if (dy < 0) {
                  this.drawColumnRow(buffer, sheet, true, this.firstCol, this.lastCol, this.lastRow - 1);
                  this.drawColumnRow(buffer, sheet, true, this.firstCol, this.lastCol, this.lastRow - 2);
               }

               if (dy > 0) {
                  this.drawColumnRow(buffer, sheet, true, this.firstCol, this.lastCol, this.firstRow);
                  this.drawColumnRow(buffer, sheet, true, this.firstCol, this.lastCol, this.firstRow + 1);
               }
            }

            // Recording the offset here makes the next frame's difference start from what this
            // buffer shows.
            this.prevOffsetX = this.offsetX;
            this.prevOffsetY = this.offsetY;
         }

         graphics.drawImage(Util.bufferImages[this.bufferIndex], 0, 0, 0);
      } else {
         engine.customBackground.draw(graphics, this.offsetX, this.offsetY);
      }

      Vector effects = engine.mapEffects;
      // Effect frames cycle 0, 1, 2, changing every third frame.
      int frame = this.frameCounter / 3 % 3;

      // effects with a layer up to 50 go below the actors
      for(int i = 0; i < effects.size(); i += 4) {
         if ((Integer)effects.elementAt(i) <= 50) {
            // Entries come in fours (layer, sheet id, tile x, tile y); each effect is centred on
            // its tile horizontally with its bottom on the tile's bottom edge.
            int id = (Integer)effects.elementAt(i + 1);
            int tileX = (Integer)effects.elementAt(i + 2);
            int tileY = (Integer)effects.elementAt(i + 3);
            SpriteSheet effect = GameFiles.getSheet(id);
            effect.drawFrame(graphics, frame, this.offsetX + tileX * 16 - (effect.getFrameWidth() - 16) / 2, this.offsetY + tileY * 16 + 16 - effect.getFrameHeight());
         }
      }

      this.drawList.removeAllElements();

      // Only actors whose frame rectangle overlaps the screen are sorted and drawn; positions
      // include stepX/stepY and use the same centring and bottom alignment as effects.
      for(int i = 0; i < this.mapObjects.size(); ++i) {
         Actor actor = (Actor)this.mapObjects.elementAt(i);
         SpriteSheet actorSheet = ImageCache.get(actor.spriteName);
         int spriteWidth = actorSheet.getFrameWidth();
         int spriteHeight = actorSheet.getFrameHeight();
         int x = this.offsetX + actor.x + actor.stepX - (spriteWidth - 16) / 2;
         int y = this.offsetY + actor.y + actor.stepY - spriteHeight + 16;
         if (x > -spriteWidth && x < screenWidth && y > -spriteHeight && y < screenHeight) {
            // The scan keeps actors without onTop first, sorted by y ascending, then onTop actors
            // sorted by x ascending, with equal keys placed after those already listed. A
            // non-onTop actor stops at the first onTop entry, and an onTop actor skips past all
            // non-onTop ones.
            int pos;
            Actor other;
            // find the insertion point that keeps the draw order
            for(pos = 0; pos < this.drawList.size() && ((other = (Actor)this.drawList.elementAt(pos)).onTop || actor.onTop || other.y <= actor.y) && (!other.onTop || !actor.onTop || other.x <= actor.x) && (!other.onTop || actor.onTop); ++pos) {
            }

            this.drawList.insertElementAt(actor, pos);
         }
      }

      for(int i = 0; i < this.drawList.size(); ++i) {
         ((Actor)this.drawList.elementAt(i)).paint(graphics, this.offsetX, this.offsetY);
      }

      // The overlay is drawn straight to the screen above the actors, so it can hide them.
      if (this.overlay != null) {
         this.drawTileLayer(graphics, sheet, this.overlay);
      }

      // Effects with a layer above 50 go over the overlay.
      for(int i = 0; i < effects.size(); i += 4) {
         if ((Integer)effects.elementAt(i) > 50) {
            int id = (Integer)effects.elementAt(i + 1);
            int tileX = (Integer)effects.elementAt(i + 2);
            int tileY = (Integer)effects.elementAt(i + 3);
            SpriteSheet effect = GameFiles.getSheet(id);
            effect.drawFrame(graphics, frame, this.offsetX + tileX * 16 - (effect.getFrameWidth() - 16) / 2, this.offsetY + tileY * 16 + 16 - effect.getFrameHeight());
         }
      }

      // The two soft-key icons are drawn in the bottom corners only while the hero (id 0, flagged
      // isPlayer) is active and the menu is closed; swapSoftKeys exchanges which frame goes on
      // which side.
      Actor hero = this.getObject(0);
      if (hero != null && !this.menuOpen && hero.active && hero.isPlayer) {
         SpriteSheet icon = ImageCache.get("menuicon");
         if (Screen.swapSoftKeys) {
            icon.drawFrame(graphics, 0, 0, Screen.height - icon.getFrameHeight());
            icon.drawFrame(graphics, 1, Screen.width - icon.getFrameWidth(), Screen.height - icon.getFrameHeight());
         } else {
            icon.drawFrame(graphics, 1, 0, Screen.height - icon.getFrameHeight());
            icon.drawFrame(graphics, 0, Screen.width - icon.getFrameWidth(), Screen.height - icon.getFrameHeight());
         }
      }

      // The menu is drawn last, with a full-screen clip.
      if (this.menuOpen) {
         graphics.setClip(0, 0, Screen.width, Screen.height);
         this.menu.draw(this, graphics);
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
      this.bufferIndex = nextBuffer;
   }

   /**
    * Draws the formatted save text 65 px to the right of an item in menu 0.
    */
   public final void drawItemExtra(Graphics graphics, int menuId, Object item, int slot, int x, int y) {
      // vars is indexed from 1 for slots. A name is shown only for slots with a positive
      // value.
      if (menuId == 0 && (int)engine.vars[slot + 1] > 0) {
         Util.drawText(this.saveNames[slot], 104, 0, 9, graphics, x + 65, y);
      }

   }

   public final void setMenuOpen(boolean open) {
      // Opening takes effect only when canSave is set and the menu is not already open. The lock
      // taken here is released on close.
      if (!this.menuOpen && this.canSave && open) {
         ++engine.lockCount;
         Util.selectedSlot = 1;
         Util.dialogState = 0;
         // vars[0] is 1-based while the menu index is 0-based.
         this.menu.setCursor(0, (int)engine.vars[0] - 1);
         // Save descriptions are formatted once when the menu opens, for drawItemExtra to draw.
         this.saveNames[0] = Util.formatSaveInfo(engine.vars[1]);
         this.saveNames[1] = Util.formatSaveInfo(engine.vars[2]);
         this.saveNames[2] = Util.formatSaveInfo(engine.vars[3]);
         this.menuOpen = true;
      } else if (!open) {
         this.menuOpen = false;
         --engine.lockCount;
         Util.dialogState = 0;
      }

   }
}
