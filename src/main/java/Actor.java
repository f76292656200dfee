/*
 * Models a game object with a fixed-point position, previous position and velocity, a sprite sheet
 * and an animation state on top of BaseItem flags. Each tick, update() steps the signed 1-based
 * frameIndex according to frameDelay. getFrame() then maps that index through the optional
 * sequence blob and frameOffset to a sprite frame, which render() and drawShadow() draw at view
 * coordinates. updatePhysics() moves pos by vel using physParams for resistance, friction, gravity
 * and floor bounce. The collision helpers test this actor against other actors' frame areas, and
 * against polylines along the move from prevPos to pos.
 */
import javax.microedition.lcdui.Graphics;

public class Actor extends BaseItem
{
  public byte[]      sequence      = null; // animation blob
  private int    frameAccum  = 0;    // accumulated frame time
  public byte        frameOffset   = 0;    // animation offset
  /**
   * With a sequence this is a 1-based index into it; without one it is the sprite frame number
   * itself. 0 stops update() and makes drawShadow() draw nothing. A negative value keeps its sign
   * while update() steps its magnitude, and getFrame() negates the looked-up entry.
   */
  public byte        frameIndex    = 0;    // sprite frame, index of blob, signed for "backwards" direction
  /**
   * findNearestHit tests the segment from here to pos, and the bounce in updatePhysics reads its
   * height; updatePhysics never writes it.
   */
  public int[]   prevPos       = new int[] { 0, 0, 0 };    // previous position
  public int[]   pos           = new int[] { 0, 0, 0 };    // current position
  public int[]   vel           = new int[] { 0, 0, 0 };    // physics velocity
  /**
   * updatePhysics reads [0] resistance, [1] floor friction, [2] stop speed, [3] gravity, [4]
   * bounce speed threshold and [5] restitution; [0], [1] and [5] scale by n/256.
   */
  public short[]     physParams    = null; // physics parameters
  public SpriteSheet     spriteSet     = null; // actor sprite sheet
  // temp. data
  private static int[] tmpPos = new int[] { 0, 0, 0 };
  // user data
  public int         frameDelay    = 0;    // delay between frames
  
  
  public Actor()
  { }
  
  
  public Actor( SpriteSheet sprite )
  {
    setSpriteSet( sprite );
  }


  public final void setSpriteSet( SpriteSheet sprite )
  {
    if( sprite == null )
      throw new NullPointerException();

    // Switching sheets drops any sequence and restarts at frame 1, so indices from the old sheet
    // are not reused.
    spriteSet = sprite;
    frameAccum = 0;
    sequence = null;
    frameIndex = 1;
  }
  
  
  public void resetFlags()
  {
    super.resetFlags();

    prevPos[ 0 ] = pos[ 0 ] = vel[ 0 ] = 0;
    prevPos[ 1 ] = pos[ 1 ] = vel[ 1 ] = 0;
    prevPos[ 2 ] = pos[ 2 ] = vel[ 2 ] = 0;
    frameAccum = 0;
    frameIndex = 1;
    sequence = null;
    frameDelay = 0;
    
    // Sets bits 1 and 16; bit 16 makes update() loop the animation.
    setFlags( 17, true );
  }
  
  
  public void update()
  {
    if( frameDelay == 0 || frameIndex == 0 )
      return;
    // Adds 256 per call, so frameDelay 512 advances one frame every second call, and -512 gives
    // steps of -1 at the same rate.
    frameAccum += 256;

    // advance frame
    int steps;
    if( ( steps = ( frameAccum / frameDelay ) ) != 0 ) {
      final int count = sequence == null ? spriteSet.frameCount : sequence.length;
      // Works 0-based on the magnitude: frameIndex -3 with steps 1 gives frame 3.
      int frame = ( frameIndex < 0 ? -frameIndex : (int) frameIndex ) - 1 + steps;
      
      if( steps > 0 ) {
        // Past the end it loops with flag 16, or else holds the last entry; flag 8 records that
        // the end was reached until setFrames clears it.
        if( frame >= count ) {
          // recycle
          if( hasAllFlags( 16 ) )
            frame %= count;
          else
            frame = (byte) ( count - 1 );
          setFlags( 8, true );
        }
      } else {
        // Reverse wrap: with count 4 and frame -1, looping gives 4 + (-1) = 3, the last entry.
        if( frame < 0 ) {
          // reverse play
          if( hasAllFlags( 16 ) )
            frame = (byte) ( count + frame % count );
          else
            frame = 0;
          setFlags( 8, true );
        }
      }
      // Any remainder beyond steps * frameDelay is dropped rather than carried.
      frameAccum = 0;
      frame++;
      // Back to 1-based, with the sign of the old frameIndex restored.
      frameIndex = (byte) ( frameIndex < 0 ? -frame : frame );
    }
  }
  

  public final int getFrame()
  {
    int ret;
    if( sequence == null  )
      ret = frameIndex;
    else if( frameIndex < 0 )
      ret = ( -sequence[ -frameIndex - 1 ] );
    else
      ret = sequence[ frameIndex - 1 ];

    // The offset adds its magnitude to the frame's magnitude, and a negative offset flips the
    // sign: 5 with 2 gives 7, 5 with -2 gives -7, and -5 with -2 gives 7.
    if( frameOffset != 0 ) {
      if( ret < 0 )
        return frameOffset < 0 ? -( ret + frameOffset ) : ( ret - frameOffset );
      else
        return frameOffset < 0 ? -( ret - frameOffset ) : ( ret + frameOffset );
    }
    return ret;
  }


  /**
   * Places the frame's anchor, taken from its area [0] and [1], at x, y after lifting it by the
   * height in pos[2].
   */
  public void draw( Graphics g, int x, int y, int frame, boolean invertX )
  {
    int clipX = 0, clipY = 0, clipW = 0, clipH = 0;
    if( pos[ 2 ] != 0 ) {
      // offset by flight height
      if( pos[ 2 ] < 0 && hasAllFlags( 1024 ) ) {
        // only draw part from the top to game depth line
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
        if( clipY > y )
          return;
        g.clipRect( clipX, clipY, clipW, y - clipY );
      }
      // The fixed-point height is converted to pixels, so a negative height moves the sprite down.
      y -= GameScreen.fixedToInt( pos[ 2 ] );
    }

    final short[] arr = spriteSet.getFrameArea( frame );
    if( GameScreen.rectOverlaps( x - arr[ 0 ], y - arr[ 1 ], spriteSet.frameBounds ) ) {
      // add shadow
      if( hasAllFlags( Integer.MIN_VALUE ) ) {
        // The sign-bit flag draws frame 1 of sheet 8 at the same point before the sprite itself,
        // so it lies underneath.
        final short[] shadowArea = GameScreen2.sprites[ 8 ].getFrameArea( 1 );
        GameScreen2.sprites[ 8 ].drawFrame( g, x - shadowArea[ 0 ], y - shadowArea[ 1 ], 1, false );
      }
      spriteSet.drawFrame( g, x - arr[ 0 ], y - arr[ 1 ], frame, invertX );
    }

    // clipW is nonzero only when the clip was saved above, so only then is it restored.
    if( clipW > 0 )
      g.setClip( clipX, clipY, clipW, clipH );
  }
  
  
  public void drawShadow( Graphics g )
  {
    final int frame = getFrame();
    if( frame == 0 )
      return;
    final short[] bounds = spriteSet.getFrameArea( frame );
    // Parsed as (5 * b) >> 1, so the ellipse is 2.5 times bounds[2] wide. With bounds[2] 8,
    // shadowWidth is 20 and the 20 by 8 ellipse starts at x - 10, y - 4.
    final int shadowWidth = 5 * bounds[ 2 ] >> 1;
    final int x = GameScreen.fixedToViewX( pos[ 0 ] ) - ( shadowWidth >> 1 );
    // The ellipse is centred on the ground point, and its height is the same frame value
    // bounds[2].
    final int y = GameScreen.fixedToViewY( pos[ 1 ] ) - ( bounds[ 2 ] >> 1 );
    if( GameScreen.rectOverlapsView( x, y, x + shadowWidth, y + bounds[ 2 ]  ) ) {
      g.setColor( GameScreen2.colorPalette[ GameScreen2.worldIndex ][ 2 ] );
      g.fillArc( x, y, shadowWidth, bounds[ 2 ], 0, 360 );
    }
  }
  
  
  public final void render( Graphics g )
  {
    // Flag 4 mirrors the sprite horizontally.
    draw( g, GameScreen.fixedToViewX( pos[ 0 ] ), GameScreen.fixedToViewY( pos[ 1 ] ), getFrame(), hasAllFlags( 4 ) );
  }


  public final int getX()
  {
    return pos[ 0 ];
  }


  public final int getY()
  {
    return pos[ 1 ];
  }


  /**
   * Uses the sheet-wide frameBounds, not the current frame's area.
   */
  public final int getHeight()
  {
    return GameScreen.intToFixed( spriteSet.frameBounds[ 3 ] );
  }


  public final int getWidth()
  {
    return GameScreen.intToFixed( spriteSet.frameBounds[ 2 ] );
  }


  public final int getFrameCount()
  {
    return sequence == null ? spriteSet.frameCount : sequence.length;
  }
  
  
  /**
   * Frame area [2] is the radius used by the hit and collision tests.
   */
  public final int getFrameRadius( int index ){
    return GameScreen.intToFixed( spriteSet.getFrameArea( index )[ 2 ] );
  }
  
  
  public final int getFrameHeight( int index ){
    return GameScreen.intToFixed( spriteSet.getFrameArea( index )[ 3 ] );
  }
  

  /**
   * Finds the first actor from start that matches the flags and is within hit range
   */
  public final int findHit( Actor[] list, int start, int radius, int mask1, int mask2 )
  {
    // Returns the index so a caller can resume from index + 1, or -1 if none; entries from start
    // on must be non-null.
    for( int i = start; i < list.length; ++i ) {
      if( list[ i ].hasFlagsExcept( mask1, mask2 ) && canHit( list[ i ], radius ) )
        return i;
    }
    return -1;
  }


  public final boolean canHit( Actor a, int radius )
  {
    // The hit radius grows by the target's current frame radius.
    return GameScreen.withinSphere( pos[ 0 ], pos[ 1 ], pos[ 2 ], a.pos[ 0 ], a.pos[ 1 ], a.pos[ 2 ], radius + a.getFrameRadius( a.getFrame() ) );
  }
  
  
  public final int findCollision( Actor[] list, int start, int x, int y, int z, int radius, int mask1, int mask2 )
  {
    // Null entries and this actor itself are skipped.
    for( int i = start; i < list.length; ++i ) {
      if( list[ i ] != null && list[ i ] != this && list[ i ].hasFlagsExcept( mask1, mask2 ) && collidesWith( list[ i ], x, y, z, radius ) )
        return i;
    }
    return -1;
  }
  

  /**
   * pos is where this actor is now, x1, y1, pZ is where it is moving to, and r1 is its radius. The
   * other actor spans r2 around its centre in XY, and vertically from a.pos[2] - r1 up to a.pos[2]
   * + its frame height + r1.
   */
  public final boolean collidesWith( Actor a, int x1, int y1, int pZ, int r1 )
  {
    final short[] arr = a.spriteSet.getFrameArea( a.getFrame() );
    final int r2 = r1 + GameScreen.intToFixed( arr[ 2 ] );
    final int topZ2 = GameScreen.intToFixed( arr[ 3 ] );
    int x2, y2, z21, z22;
    
    // first check overlap of bounding boxes
    if( ( x2 = a.pos[ 0 ] + r2 ) < pos[ 0 ] && x2 < x1 )
      return false;
    if( ( x2 = a.pos[ 0 ] - r2 ) > pos[ 0 ] && x2 > x1 )
      return false;
    if( ( y2 = a.pos[ 1 ] + r2 ) < pos[ 1 ] && y2 < y1 )
      return false;
    if( ( y2 = a.pos[ 1 ] - r2 ) > pos[ 1 ] && y2 > y1 )
      return false;
    if( ( z21 = a.pos[ 2 ] + topZ2 + r1 ) < pos[ 2 ] && z21 < pZ )
      return false;
    if( ( z22 = a.pos[ 2 ] - r1 ) > pos[ 2 ] && z22 > pZ )
      return false;

    // current position inside the other actor
    if( z21 >= pos[ 2 ] && z22 <= pos[ 2 ] && GameScreen.withinSphere( pos[ 0 ], pos[ 1 ], 0, a.pos[ 0 ], a.pos[ 1 ], 0, r2 ) )
      return true;

    // True when the move has an XY component.
    boolean mDisabled = !( pos[ 0 ] == x1 && pos[ 1 ] == y1 );
    if( mDisabled || pos[ 2 ] != pZ ) {
      // target position inside the other actor
      if( z21 >= pZ && z22 <= pZ && GameScreen.withinSphere( x1, y1, pZ, a.pos[ 0 ], a.pos[ 1 ], a.pos[ 2 ], r2 ) )
        return true;

      // moving past the other actor
      if( mDisabled && GameScreen.isNearLine( a.pos[ 0 ], a.pos[ 1 ], pos[ 0 ], pos[ 1 ], x1, y1, r2 ) ) {
        // collision if the actor lies between both ends of the move
        x2 = x1 - pos[ 0 ];
        // The move vector is dotted with the offsets to the other actor from each end, and
        // opposite signs mean it projects between them. For a move from (0,0) to (10,0) with the
        // other at (5,1), this gives 50 and -50, so it hits. Long arithmetic keeps the fixed-point
        // products from overflowing.
        y2 = y1 - pos[ 1 ];
        if( ( ( long ) ( a.pos[ 0 ] - pos[ 0 ] ) * x2 +
              ( long ) ( a.pos[ 1 ] - pos[ 1 ] ) * y2 < 0 ) !=
            ( ( long ) ( a.pos[ 0 ] - x1 ) * x2 +
              ( long ) ( a.pos[ 1 ] - y1 ) * y2 < 0 )
        )
          return true;
      }
    }
    
    return false;
  }
  
  
  /**
   * Initializes the animation and starts playing it.
   *
   * @param sequence blob containing animation keyframes
   * @param frameDelay delay per frame (fixed point), negative = reversed
   * @param recycle should the animation repeat when reaching its end?
   */
  public final void setFrames( byte[] sequence, int frameDelay, boolean recycle )
  {
    this.sequence = sequence;
    this.frameDelay = frameDelay;
    setFlags( 16, recycle );
    setFlags( 8, false );
    frameAccum = 0;
    // A negative delay starts at the last entry, for example 4 in a 4-entry blob, so reverse play
    // runs down to the first; getFrameCount reads the sequence just assigned.
    frameIndex = (byte) ( ( frameDelay < 0 ) ? getFrameCount()  :  1 );
  }
  
  
  public final void setAnim( int index, boolean recycle, boolean backward )
  {
    // The blob key counts whole ticks and is shifted to fixed point: key 2 becomes 512, one frame
    // every second update.
    setFrames( spriteSet.blobs[ index ], (int) ( backward ? -spriteSet.blobKeys[ index ] : spriteSet.blobKeys[ index ] ) << 8, recycle );
  }

  
  public final boolean isAnim( int index )
  {
    // Compares references, so only the same blob array matches.
    return sequence == spriteSet.blobs[ index ];
  }
  
  
  public String toString()
  {
    return super.toString() + '\n' + spriteSet;
  }
  
  
  public final int findNearestHit( int[][] polyline, int[] impact )
  {
    int minLen, len, hit;
    minLen = Integer.MAX_VALUE;
    hit = -1;
    if( polyline != null ) {
      // hit height
      final int h = getFrameHeight( getFrame() );

      for( int i = 0; i < polyline.length; ++i ) {
        // Keeps the intersection nearest to prevPos. impact is written only on a hit and must hold
        // three entries.
        if( GameScreen.intersectPolygon( pos[ 0 ], pos[ 1 ], pos[ 2 ], prevPos[ 0 ], prevPos[ 1 ], prevPos[ 2 ], h, polyline[ i ], tmpPos )
            && ( len = ( int ) GameScreen.length3D( tmpPos[ 0 ] - prevPos[ 0 ], tmpPos[ 1 ] - prevPos[ 1 ], tmpPos[ 2 ] - prevPos[ 2 ] ) ) < minLen ) {
          minLen = len;
          hit = i;
          impact[ 0 ] = tmpPos[ 0 ];
          impact[ 1 ] = tmpPos[ 1 ];
          impact[ 2 ] = tmpPos[ 2 ];
        }
      }
      // onHit is called at most once, with the nearest hit only.
      if( hit != -1 )
        onHit( polyline, hit, impact, minLen );
    }
    
    return hit;
  }


	public void onHit( int[][] polyline, int hit, int[] impact, int dist ) { }


  /*
   *  Physics functions
   */
  
  
  /**
   * Update actor movement
   */
  public final void updatePhysics()
  {
    if( physParams == null ) {
      // no physics parameters
      return;
    }

    // Read as long so that products with the parameters cannot overflow before the shift.
    final long velX = vel[ 0 ];
    final long velY = vel[ 1 ];
    long velZ = vel[ 2 ];

    // Z is coming down
    if( hasFlagsExcept( 32, 64 ) )
      velZ -= physParams[ 3 ];

    // apply resistance to movement vector
    long newVelX = velX * physParams[ 0 ] >> 8;
    // Resistance scales all axes, so a velocity of 1000 with [0] 230 becomes 1000 * 230 >> 8 =
    // 898.
    long newVelY = velY * physParams[ 0 ] >> 8;
    long newVelZ = velZ * physParams[ 0 ] >> 8;
    
    // Without flag 32, which is cleared on landing below, the actor stays on the floor: friction
    // applies unless flag 128 is set, slow axes stop, and height is pinned to 0.
    if( !hasAllFlags( 32 ) ) {
      // stop actor when below limit speed
      if( !hasAllFlags( 128 ) ) {
        newVelX = newVelX * physParams[ 1 ] >> 8;
        newVelY = newVelY * physParams[ 1 ] >> 8;
      }
      
      if( Math.abs( newVelX ) < physParams[ 2 ] ) {
        newVelX = 0;
      }
      if( Math.abs( newVelY ) < physParams[ 2 ] ) {
        newVelY = 0;
      }
      // on floor, freeze Z movement
      newVelZ = 0;
      pos[ 2 ] = 0;
    }
    // Z movement with gravity
    pos[ 0 ] += newVelX;
    pos[ 1 ] += newVelY;
    pos[ 2 ] += newVelZ;


    // bounce or land on impact
    if( pos[ 2 ] <= 0 && newVelZ <= 0 && hasFlagsExcept( 32, 1088 ) )
    {
      // A fall faster than [4] with a negative [5] bounces, so -2000 with [5] -128 turns into
      // +1000; any other impact lands the actor.
      if( physParams[ 5 ] < 0 && newVelZ < physParams[ 4 ] ) {
        // slow down on impact
        newVelZ = newVelZ * physParams[ 5 ] >> 8;

        // calculate restitution coefficient
        final int deltaZ = prevPos[ 2 ] - pos[ 2 ];

        // set height to lift until it bounces
        pos[ 2 ] = -pos[ 2 ];

        // correct position reaching missed floor
        final long coefRes = ( pos[ 2 ] << 8 ) / deltaZ;
        // Height is mirrored above the floor, and coefRes is the below-floor share of the drop
        // times 256; that share of gravity is removed. For example, prevPos 500 and pos -300 give
        // deltaZ 800, height 300 and coefRes 96, and gravity 100 removes 96 * 100 >> 7 = 75,
        // leaving 225.
        pos[ 2 ] -= coefRes * physParams[ 3 ] >> 7;
      } else {
        // actor is now on floor, reset Z movement
        newVelZ = 0;
        pos[ 2 ] = 0;
        setFlags( 32, false );
      }
    }

    // update speed vector
    vel[ 0 ] = (int) newVelX;
    vel[ 1 ] = (int) newVelY;
    vel[ 2 ] = (int) newVelZ;
  }
  
  
  public void setPosition( int x, int y, int z )
  {
    // prevPos matches pos, so the next segment test starts with no movement, and velocity is
    // cleared.
    prevPos[ 0 ] = pos[ 0 ] = x;
    prevPos[ 1 ] = pos[ 1 ] = y;
    prevPos[ 2 ] = pos[ 2 ] = z;
    vel[ 0 ] = vel[ 1 ] = vel[ 2 ] = 0;
  }
  

  /**
   * Depth value for sprite ordering
   */
  public final boolean isHigher( Actor a )
  {
    // actors with flag 4096 are always on top
    if( hasAllFlags( 4096 ) ) {
      if( !a.hasAllFlags( 4096 ) )
        return true;
    } else if( a.hasAllFlags( 4096 ) )
        return false;

    // Apart from flag 4096, the smaller y ranks higher, and equal y gives false both ways.
    if( pos[ 1 ] < a.pos[ 1 ] )
      return true;
    
    return false;
  }
  
  
  public final boolean checkCollisions( int flags )
  {
    // Stops at the first chain element whose resolveCollision reports true.
    if( GameScreen2.chain != null )
      for( int j = 0; j < GameScreen2.chain.length; ++j )
        if( GameScreen2.chain[ j ].resolveCollision( this, flags ) )
          return true;
    
    return false;
  }
  
  
  public final boolean isOutOfView()
  {
    // Tests only the single point pos against the board bounds.
    return !GameScreen.rectOverlaps( pos[ 0 ], pos[ 1 ], pos[ 0 ], pos[ 1 ], GameScreen2.boardLeft, GameScreen2.boardTop, GameScreen2.boardRight, GameScreen2.boardBottom );
  }
  
  
  public final boolean isVisible()
  {
    final int r = getFrameRadius( getFrame() );
    // Tests a square of side 2r around pos, where r is the current frame radius.
    return GameScreen.rectOverlapsMap( pos[ 0 ] - r, pos[ 1 ] - r, pos[ 0 ] + r, pos[ 1 ] + r );
  }

}
