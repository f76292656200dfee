/*
 * Runs the ball each frame. update moves it by keys or physics, lets a touching Piece take or
 * deflect it, then tests line sets, board edges and exit zones, and runs a countdown that ends in
 * a burst. State is shared through GameScreen2 statics, chiefly selected, the holder that attachTo
 * sets and launch clears. prevPos must hold last frame's position until the end of update.
 */
import javax.microedition.lcdui.Graphics;

public final class Cursor extends Actor {

   /**
    * Cell indices around the ball, with a row stride of 5, in the same order as tileWeights.
    */
   public byte[] tileIndices;
   /**
    * Weights scaled by 1024 over cellArea, one for each entry of tileIndices.
    */
   public short[] tileWeights;
   /**
    * Counts down only while zone is -1. Reaching zero triggers the burst in update, and values 1
    * to 39 make draw jitter the sprite.
    */
   public short bounceTimer;

   /**
    * Index of the exitLines box holding the ball, or -1 for none. It is refreshed only on frames
    * where the ball moved.
    */
   public byte zone;

   public int[] hitPoint;

   /**
    * activeSide at the moment bounceOffWalls recorded a crossing.
    */
   public byte exitSide;
   /**
    * Static, so every Cursor shares this one work vector.
    */
   private static int[] scratch = new int[3];

   /**
    * One row per world, chosen by resetFlags. onHit uses column 5 as a bounce factor over 256, so
    * a velocity of 1000 with -200 becomes -200000 >> 8 = -782.
    */
   private static final short[][] PRESETS = {
      { 246, 248, 75, 240, -400, -200, 0, 0 },
      { 246, 253, 5, 240, -400, -240, 0, 0 },
      { 246, 235, 75, 240, -400, -100, 0, 0 },
      { 246, 255, 5, 240, -400, -240, 0, 0 },
      { 250, 235, 75, 200, -400, -100, 0, 0 },
   };

   public Cursor() {
      super(GameScreen2.sprites[4]);
      tileIndices = new byte[4];
      tileWeights = new short[4];
      bounceTimer = 0;
      zone = -1;
      hitPoint = new int[2];
   }

   public String toString() {
      return "Ball";
   }

   /**
    * Releases any holder first, then reloads the world preset and recentres the ball. Bit 512 is
    * needed before update moves the ball.
    */
   public void resetFlags() {
      if (GameScreen2.selected != null) {
         GameScreen2.selected.releaseBall();
      }
      super.resetFlags();
      physParams = PRESETS[GameScreen2.worldIndex];
      setPosition(GameScreen2.boardCenterX, GameScreen2.boardCenterY, 0);
      setFlags(512, true);
      bounceTimer = 0;
   }

   /**
    * kicked mirrors the actor's 134217728 bit only when play is allowed. The body runs only while
    * bit 512 is set, but frameIndex is chosen in every case.
    */
   public void update() {
      BaseItem actor = GameScreen2.current();
      boolean canInteract = GameScreen2.canPlay();
      boolean kicked;
      if (!canInteract) {
         bounceTimer = 0;
         kicked = false;
         actor.setFlags(134217728 | 67108864, false);
      } else {
         kicked = actor.hasAllFlags(134217728);
      }
      if (hasAllFlags(512)) {
         super.update();

         // These are the signs before input, physics and bounces. If sx is -1 and vel[0] later
         // becomes 900, the product -900 is below -800 and a sound is queued.
         int sx = vel[0] < 0 ? -1 : 0;
         int sy = vel[1] < 0 ? -1 : 0;
         int sz = vel[2] < 0 ? -1 : 0;
         if (GameScreen2.selected == null) {
            // In the 67108864 mode each key direction moves the ball 10 units per component per
            // frame. Key bit 512 ends the mode and stops the ball.
            if (actor.hasAllFlags(67108864)) {
               int dir = GameScreen.directionFromFlags(GameScreen.getKeysDown());
               if (dir != -1) {
                  pos[0] += (GameScreen.directionVectors[dir][0] * 1000) / 100;
                  pos[1] += (GameScreen.directionVectors[dir][1] * 1000) / 100;
               }
               if ((GameScreen.getKeysPressed() & 512) != 0) {
                  actor.setFlags(67108864, false);
                  vel[0] = 0;
                  vel[1] = 0;
                  vel[2] = 0;
               }
            } else {
               setFlags(128, kicked);
               if (kicked) {
                  GameScreen2.spawnEffect(pos[0], pos[1], pos[2], 0, 0, 0);
               }
               updatePhysics();
            }
         }
         // The frame radius is the collision radius.
         int ballRadius = getFrameRadius(getFrame());
         // Candidates are tried in order. First comes focused. Nothing is tried while the holder
         // has bit 67108864 or the sign bit. If not busy, the two index-5 pieces and then each
         // team's nearest are tried, otherwise target. Bit 33554432 rules a piece out, and every
         // collision test uses prevPos.
         if (canInteract && !kicked) {
            Piece toAttach = null;
            if (GameScreen2.focused != null) {

               //search focused
               if (GameScreen2.focused != GameScreen2.selected && !GameScreen2.focused.hasAllFlags(33554432) && collidesWith(GameScreen2.focused, prevPos[0], prevPos[1], prevPos[2], ballRadius)) {
                  toAttach = GameScreen2.focused;
               }
            } else if (GameScreen2.selected != null && GameScreen2.selected.hasAnyFlag(67108864 | -2147483648)) {
                //do nothing
            } else if (!GameScreen2.isBusy()) {

               if (!GameScreen2.pieces[0][5].hasAllFlags(33554432) && collidesWith(GameScreen2.pieces[0][5], prevPos[0], prevPos[1], prevPos[2], ballRadius)) {
                  toAttach = GameScreen2.pieces[0][5];
               } else if (!GameScreen2.pieces[1][5].hasAllFlags(33554432) && collidesWith(GameScreen2.pieces[1][5], prevPos[0], prevPos[1], prevPos[2], ballRadius)) {
                  toAttach = GameScreen2.pieces[1][5];
               } //search nearest
               else {
                  // The flip before each test means both teams are tried once, in random order.
                  int teamIndex = GameScreen.randomRange(0, 1);
                  for (int i = 0; i < 2; i += 1) {
                     teamIndex = teamIndex == 0 ? 1 : 0;
                     if (GameScreen2.nearest[teamIndex] != null && GameScreen2.nearest[teamIndex] != GameScreen2.selected && !GameScreen2.nearest[teamIndex].hasAllFlags(33554432) && collidesWith(GameScreen2.nearest[teamIndex], prevPos[0], prevPos[1], prevPos[2], ballRadius)) {
                        toAttach = GameScreen2.nearest[teamIndex];
                        break;
                     }
                  }
               }
            } else if (GameScreen2.target != null) {
               if (GameScreen2.target != GameScreen2.selected && !GameScreen2.target.hasAnyFlag(134217728 | 33554432) && collidesWith(GameScreen2.target, prevPos[0], prevPos[1], prevPos[2], ballRadius)) {
                  toAttach = GameScreen2.target;
               }
            }
            if (toAttach != null) {
               // A piece with bit 65536 deflects the ball at twice its own velocity instead of
               // taking it.
               if (toAttach.hasAllFlags(65536)) {
                  launch(toAttach.vel[0] << 1, toAttach.vel[1] << 1, toAttach.vel[2] << 1);
                  GameScreen2.activeSide = toAttach.teamId;
                  GameScreen2.queueSound(9);
               } else {
                  boolean attached = false;
                  // While the ball is held, only an opposing piece can take it, and the holder
                  // gets bit 16384 first.
                  if (GameScreen2.selected != null) {
                     if (GameScreen2.selected.teamId != toAttach.teamId) {
                        GameScreen2.selected.setFlags(16384, true);
                        attached = attachTo(toAttach);
                     }
                  } else {
                     attached = attachTo(toAttach);
                  }
                  if (attached && toAttach.hasAllFlags(67108864)) {
                     toAttach.setFlags(16384, true);
                     toAttach.shotTimer = 20;
                  }
               }
            }
         }
         // A ball that did not move skips every collision, edge and zone test, so zone keeps its
         // old value.
         if (pos[0] == prevPos[0] && pos[1] == prevPos[1] && pos[2] == prevPos[2]) {
            GameScreen2.hovered = null;
         } else {
            // When checkCollisions reports true, the holder loses the ball. The four line sets are
            // then tested in turn, all sharing scratch.
            if (checkCollisions(ballRadius)) {
               if (GameScreen2.selected != null) {
                  GameScreen2.selected.releaseBall();
               }
            }
            findNearestHit(GameScreen2.gateLines, scratch);
            findNearestHit(GameScreen2.goalLines, scratch);
            findNearestHit(GameScreen2.customLayout, scratch);
            findNearestHit(GameScreen2.obstacleLines, scratch);

            if (kicked) {
               // At speed 1500 or more, every piece findCollision reports is kicked using the
               // ball's x and y velocity scaled by multiply3. Below 1500 the kick ends.
               int speed = (int) GameScreen.length3D(vel[0], vel[1], vel[2]);
               if (speed >= 1500) {
                  for (int team = 0; team < 2; team += 1) {
                     int i = -1;
                     while ((i = findCollision(GameScreen2.pieces[team], i + 1, prevPos[0], prevPos[1], prevPos[2], 0, 0, 32768)) >= 0) {
                        scratch[0] = vel[0];
                        scratch[1] = vel[1];
                        scratch[2] = 0;
                        GameScreen.multiply3(scratch, 100);
                        GameScreen2.pieces[team][i].tryKick(100, scratch[0], scratch[1], 0);
                     }
                  }
               } else { //turn off kicked flag
                  actor.setFlags(134217728, false);
                  kicked = false;
               }
            }
            bounceOffWalls();
            computeTileWeights();

            //check if the ball is in an exit zone
            zone = findZoneIndex();
         }
         if ((sz * vel[2] < -800) || (sx * vel[0] < -800) || (sy * vel[1] < -800)) {
            GameScreen2.queueSound(0);
         }
         // The countdown pauses inside an exit zone. At zero, pieces found by findHit are pushed
         // away from the ball at strength 3000, twenty effects burst, and the ball rises to 800 <<
         // 6 = 51200.
         if (zone < 0 && bounceTimer > 0) {
            bounceTimer -= 1;
            if (bounceTimer == 0) {
               if (GameScreen2.selected != null) {
                  GameScreen2.selected.releaseBall();
               }
               for (int team = 0; team < 2; team += 1) {
                  int i = -1;
                  while ((i = findHit(GameScreen2.pieces[team], i + 1, 20000, 0, 0)) >= 0) {
                     scratch[0] = GameScreen2.pieces[team][i].pos[0] - pos[0];
                     scratch[1] = GameScreen2.pieces[team][i].pos[1] - pos[1];

                     GameScreen.normalize2(scratch, 3000);
                     GameScreen2.pieces[team][i].tryKick(100, scratch[0], scratch[1], 500);
                  }
               }
               for (int i = 0; i < 20; i += 1) {
                  scratch[0] = GameScreen.randomRange(-100, 100);
                  scratch[1] = GameScreen.randomRange(-100, 100);
                  GameScreen.normalize2(scratch, 3000 + GameScreen.randomRange(500, 500));
                  scratch[2] = 500;
                  GameScreen2.spawnEffect(pos[0], pos[1], pos[2], scratch[0], scratch[1], scratch[2]);
               }
               actor.setFlags(268435456, true);
               GameScreen.startVibrate(20);
               setFlags(32, true);
               setPosition(pos[0], pos[1], 800 << 6);
               GameScreen2.queueSound(3);
            }
         }
         // This is copied only here, after every test that treated prevPos as the start of this
         // frame's motion.
         prevPos[0] = pos[0];
         prevPos[1] = pos[1];
         prevPos[2] = pos[2];
      }
      if (bounceTimer > 0) {
         frameIndex = 2;
      } else if (kicked) {
         frameIndex = 2;
      } else {
         frameIndex = 1;
      }
   }

   /**
    * Only the first wall crossed this frame is recorded, in hitPoint and exitSide. A wall is
    * crossed only when pos and prevPos lie on opposite sides of it.
    */
   private void bounceOffWalls() {
      // An x-edge hit returns before the y edges are checked, so only one crossing is recorded.
      if (pos[0] != prevPos[0]) {
         if ((pos[0] < GameScreen2.boardLeft) != (prevPos[0] < GameScreen2.boardLeft)) {
            if (GameScreen.intersectSegmentAtX(pos[0], pos[1],
               prevPos[0], prevPos[1], GameScreen2.boardLeft, GameScreen2.boardTop, GameScreen2.boardBottom, hitPoint)) {
               exitSide = GameScreen2.activeSide;
               return;
            }
         } else if ((pos[0] > GameScreen2.boardRight) != (prevPos[0] > GameScreen2.boardRight)) {
            if (GameScreen.intersectSegmentAtX(pos[0], pos[1],
               prevPos[0], prevPos[1], GameScreen2.boardRight, GameScreen2.boardTop, GameScreen2.boardBottom, hitPoint)) {
               exitSide = GameScreen2.activeSide;
               return;
            }
         }
      }
      // The axes are passed swapped so the x-line intersection also serves y edges, and hitPoint
      // is then swapped back to x, y.
      if (pos[1] != prevPos[1]) {
         if ((pos[1] < GameScreen2.boardTop) != (prevPos[1] < GameScreen2.boardTop)) {
            if (GameScreen.intersectSegmentAtX(pos[1], pos[0],
               prevPos[1], prevPos[0], GameScreen2.boardTop, GameScreen2.boardLeft, GameScreen2.boardRight, hitPoint)) {
               int temp = hitPoint[0];
               hitPoint[0] = hitPoint[1];
               hitPoint[1] = temp;
               exitSide = GameScreen2.activeSide;
               return;
            }
         } else if ((pos[1] > GameScreen2.boardBottom) != (prevPos[1] > GameScreen2.boardBottom)) {
            if (GameScreen.intersectSegmentAtX(pos[1], pos[0],
               prevPos[1], prevPos[0], GameScreen2.boardBottom, GameScreen2.boardLeft, GameScreen2.boardRight, hitPoint)) {
               int temp = hitPoint[0];
               hitPoint[0] = hitPoint[1];
               hitPoint[1] = temp;
               exitSide = GameScreen2.activeSide;
               return;
            }
         }
      }
   }

   /**
    * The half-cell offset centres sampling on cell middles, and the clamp keeps x at least one
    * cell short of the board width. With 20-unit cells, an offset x of 25 gives cell 1 and ox 5,
    * so the left column gets 15/20 of the horizontal weight.
    */
   public void computeTileWeights() {
      int x = pos[0] - GameScreen2.boardLeft - (GameScreen2.cellWidth / 2);
      if (x < 0) {
         x = 0;
      } else if (x > GameScreen2.boardWidth - GameScreen2.cellWidth) {
         x = GameScreen2.boardWidth - GameScreen2.cellWidth;
      }
      int y = pos[1] - GameScreen2.boardTop - (GameScreen2.cellHeight / 2);
      if (y < 0) {
         y = 0;
      } else if (y > GameScreen2.boardHeight - GameScreen2.cellHeight) {
         y = GameScreen2.boardHeight - GameScreen2.cellHeight;
      }
      long ox = x % GameScreen2.cellWidth;
      long oy = y % GameScreen2.cellHeight;
      x = x / GameScreen2.cellWidth;
      y = y / GameScreen2.cellHeight;
      tileIndices[0] = (byte) (y * 5 + x);
      tileIndices[1] = (byte) (y * 5 + (x + 1));
      tileIndices[2] = (byte) ((y + 1) * 5 + x);
      tileIndices[3] = (byte) ((y + 1) * 5 + (x + 1));
      tileWeights[0] = (short) (((GameScreen2.cellWidth - ox) * (GameScreen2.cellHeight - oy) << 10) / GameScreen2.cellArea);
      tileWeights[1] = (short) ((ox * (GameScreen2.cellHeight - oy) << 10) / GameScreen2.cellArea);
      tileWeights[2] = (short) (((GameScreen2.cellWidth - ox) * oy << 10) / GameScreen2.cellArea);
      tileWeights[3] = (short) ((ox * oy << 10) / GameScreen2.cellArea);
   }

   /**
    * The flat axis is found by comparing corners 0-2 with 3-5. On the field table the ball mirrors
    * through that plane with its velocity on that axis scaled by the bounce factor. On other faces
    * it stops dead. A ball left on the plane is nudged one unit toward prevPos.
    */
   public void onHit(int[][] faces, int index, int[] hitPoint, int z) {
      if (GameScreen2.selected != null) {
         GameScreen2.selected.releaseBall();
      }
      boolean isTable = GameScreen2.isFieldTable(faces);

      if (faces[index][0] == faces[index][3]) {
         if (isTable) {
            vel[0] = (vel[0] * physParams[5]) >> 8; // bounciness
            pos[0] = faces[index][0] * 2 - pos[0];
         } else {
            pos[0] = hitPoint[0];
            vel[0] = 0;
            vel[1] = 0;
            vel[2] = 0;
         }
         if (pos[0] == hitPoint[0]) {
            if (prevPos[0] < hitPoint[0]) {
               pos[0] -= 1;
            } else {
               pos[0] += 1;
            }
         }
      } else if (faces[index][1] == faces[index][4]) {
         if (isTable) {
            vel[1] = (vel[1] * physParams[5]) >> 8; // bounciness
            pos[1] = faces[index][1] * 2 - pos[1];
         } else {
            pos[1] = hitPoint[1];
            vel[0] = 0;
            vel[1] = 0;
            vel[2] = 0;
         }
         if (pos[1] == hitPoint[1]) {
            if (prevPos[1] < hitPoint[1]) {
               pos[1] -= 1;
            } else {
               pos[1] += 1;
            }
         }
      } else if (faces[index][2] == faces[index][5]) {
         if (isTable) {
            vel[2] = (vel[2] * physParams[5]) >> 8; // bounciness
            pos[2] = faces[index][2] * 2 - pos[2];
         } else {
            pos[2] = hitPoint[2];
            vel[0] = 0;
            vel[1] = 0;
            vel[2] = 0;
            // Stopping on a flat-z face also clears bit 32, which launch sets.
            setFlags(32, false);
         }
         if (pos[2] == hitPoint[2]) {
            if ((prevPos[2] < hitPoint[2])) {
               pos[2] -= 1;
            } else {
               pos[2] += 1;
            }
         }
      }

      // prevPos is set one unit off the hit point on the incoming side, so the path after the
      // bounce is tested against the faces again.
      if (isTable) {
         prevPos[0] = hitPoint[0] + ((prevPos[0] < hitPoint[0]) ? -1 : 1);
         prevPos[1] = hitPoint[1] + ((prevPos[1] < hitPoint[1]) ? -1 : 1);
         prevPos[2] = hitPoint[2] + ((prevPos[2] < hitPoint[2]) ? -1 : 1);

         if ((pos[0] != prevPos[0]) || (pos[1] != prevPos[1]) || (pos[2] != prevPos[2])) {
            findNearestHit(faces, hitPoint);
         }
      }
   }

   /**
    * selected is cleared without calling releaseBall.
    */
   public void launch(int vx, int vy, int vz) {
      GameScreen2.selected = null;
      vel[0] = vx;
      vel[1] = vy;
      vel[2] = vz;
      setFlags(512 | 32, true);
   }

   /**
    * This succeeds only while bit 512 is set. The ball then stops at height zero with bit 32
    * cleared.
    */
   public boolean attachTo(Piece piece) {
      if (hasAllFlags(512)) {
         if (GameScreen2.selected != null) {
            GameScreen2.selected.releaseBall();
         }
         GameScreen2.selected = piece;
         GameScreen2.hovered = null;
         GameScreen2.activeSide = piece.teamId;
         vel[0] = 0;
         vel[1] = 0;
         vel[2] = 0;
         pos[2] = 0;
         setFlags(32, false);
         return true;
      }
      return false;
   }

   /**
    * Indices 0-2 are the minimum and 3-5 the maximum of each box. The comparisons are strict, so a
    * point on a face is outside.
    */
   public byte findZoneIndex() {
      for (byte i = 0; i < GameScreen2.exitLines.length; i += (byte) 1) {
         if ((pos[0] > GameScreen2.exitLines[i][0]) && (pos[0] < GameScreen2.exitLines[i][3]) && (pos[1] > GameScreen2.exitLines[i][1]) && (pos[1] < GameScreen2.exitLines[i][4]) && (pos[2] > GameScreen2.exitLines[i][2]) && (pos[2] < GameScreen2.exitLines[i][5])) {
            return i;
         }
      }
      return -1;
   }

   public void setPosition(int x, int y, int z) {
      super.setPosition(x, y, z);
      computeTileWeights();
   }

   /**
    * The ball is hidden while the holder has both 67108864 and 1048576 set.
    */
   public void draw(Graphics g, int layer, int y, int ballRadius, boolean enemy) {
      if (GameScreen2.selected == null || !GameScreen2.selected.hasAllFlags(67108864 | 1048576)) {
         if ((bounceTimer > 0) && (bounceTimer < 40)) {
            layer += GameScreen.randomRange(-1, 1);
            y += GameScreen.randomRange(-1, 1);
         }
         super.draw(g, layer, y, ballRadius, enemy);
      }
   }
}
