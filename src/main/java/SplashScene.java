/*
 * Runs the start-up splash as a tick-driven state machine. update() increments elapsed on each
 * call; when elapsed reaches nextStep it moves to the next state, and otherwise it does that
 * state's per-tick work, while renderLate() draws the current state. Each frame of the splash
 * sheet slides in from the left to the centre and out to the right on a damped spring. An optional
 * menu shows after the first frame, and a helper screen waits for a key that sets option 0, after
 * which the scene clears flag 1 and drops its sprites. A nextStep of -1 holds a state until a key
 * sets it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SplashScene extends BaseItem
{
 // length of scene, delay between sequences
  private int elapsed     	= 0;
	private int nextStep        = 0;

  private int state           = 0;
  /**
   * Snap tolerances of one fixed-point unit for both distance and speed.
   */
  private static final int SNAP_DISTANCE = GameScreen.unitFixed;
  private static final int SNAP_SPEED = GameScreen.unitFixed;
  private int slidePos = 0, slideVel = 0, slideTarget = 0;

  public LayoutItem      menu        = null;
  private SpriteSheet    sprites     = null;
  private byte frameIndex;

  
  public final void reset()
  {
  	elapsed = 0;
  	nextStep = 0;
    // With state -1 and elapsed equal to nextStep at 0, the first update() starts the splash.
    state = -1;

    GameScreen.runSceneLoop( this, 30, 1 );
    setFlags( 1, false );
  }
  

  private void loadResources()
  {
    try {
      ResourceStore rs = new ResourceStore();
      rs.loadResources( "/Splash.pak", false );
      sprites = rs.getStreamResource( 0 );
      frameIndex = 0;
      ScrollMenu.symbolSheet = rs.getStreamResource( 4 );
      // The sheets taken above stay usable after the store is unloaded.
      rs.unloadResources();
    } catch( IOException e ) {
      e.printStackTrace();
    }
  }


  private void releaseResources()
  {
    sprites = null;
  }


  public final void renderLate( Graphics g )
  {
    switch( state ) {
      case 0:
      case 1:
        // panning in
        GameScreen.fillClip( g, 16777215 );
        // Symbol frame 1 is anchored at the bottom-left of the view.
        ScrollMenu.symbolSheet.drawFrame( g, GameScreen.viewX, GameScreen.viewBottom - ScrollMenu.symbolSheet.frameBounds[ 3 ], 1, false );
        final short[] bounds = sprites.getFrameArea( frameIndex );
        // The sprite is centred vertically and centred horizontally on slidePos.
        sprites.drawFrame( g, GameScreen.fixedToViewX( slidePos ) - ( bounds[ 2 ] >> 1 ), GameScreen.viewCenterY - ( bounds[ 3 ] >> 1 ), frameIndex, false );
        break;

       case 2:
        // platform screen with menu
        if( menu != null ) {
          GameScreen.fillClip( g, 16777215 );
          g.setColor( 0 );
          ScrollMenu.symbolSheet.drawFrame( g, GameScreen.viewX, GameScreen.viewBottom - ScrollMenu.symbolSheet.frameBounds[ 3 ], 1, false );
          menu.paintItem( g, GameScreen.viewCenterX, GameScreen.viewCenterY - ( menu.measuredHeight >> 1 ), 0, -1 );
        }
        break;

      case 3:
      case 4:
        // pan out
        GameScreen.fillClip( g, 16777215 );
        ScrollMenu.symbolSheet.drawFrame( g, GameScreen.viewX, GameScreen.viewBottom - ScrollMenu.symbolSheet.frameBounds[ 3 ], 1, false );
        {
        final short[] bounds2 = sprites.getFrameArea( frameIndex );
        sprites.drawFrame( g, GameScreen.fixedToViewX( slidePos ) - ( bounds2[ 2 ] >> 1 ), GameScreen.viewCenterY - ( bounds2[ 3 ] >> 1 ), frameIndex, false );
        }
        break;

      case 5:
        GameScreen.fillClip( g, 16777215 );
        g.setColor( 0 );
        ScrollMenu.symbolSheet.drawFrame( g, GameScreen.viewX,
                                             GameScreen.viewBottom -
                                             ScrollMenu.symbolSheet.frameBounds[ 3 ],
                                             1, false
        );
        // Symbol frame 3 is anchored at the bottom-right, with string 5 centred in the view.
        ScrollMenu.symbolSheet.drawFrame( g, GameScreen.viewRight -
                                             ScrollMenu.symbolSheet.frameBounds[ 2 ],
                                             GameScreen.viewBottom -
                                             ScrollMenu.symbolSheet.frameBounds[ 3 ],
                                             3, false
        );
        GameScreen.drawShadowText( g, 2, ResourceStore.strings[ 5 ], GameScreen.viewCenterX, GameScreen.viewCenterY,
        65,
        12632256 );
        break;
    } // switch( state )
  }


  private boolean slideToTarget()
  {
    if( slidePos == slideTarget )
      return false;

    // This is a damped spring: velocity gains 50/256 of the distance and keeps 170/256 of itself.
    // With a distance of 25600 and velocity 0, it becomes 5000 and then 3320.
    slideVel += ( ( long ) ( slideTarget - slidePos ) * 50 ) >> 8;
    slideVel = ( int ) ( ( long ) ( slideVel ) * 170 >> 8 );
    slidePos += slideVel;

    // Returns true only on the call that snaps; once there, it returns false at once.
    if( Math.abs( slidePos - slideTarget ) <= SNAP_DISTANCE && Math.abs( slideVel ) <= SNAP_SPEED ) {
      // snap
      slidePos = slideTarget;
      slideVel = 0;
      return true;
    }
    return false;
  }
  

  public final void update()
  {
    // A nextStep of -1 never matches, so the state waits for a key.
    if( nextStep >= 0 && elapsed == nextStep ) {
      if( state < 0 ) {
        // starting splash
        state = 0;
        GameScreen.startFade( 0, (short) -1 );
        loadResources();
        frameIndex = 1;
        // Each slide starts half a frame width off the left edge, at speed 15000.
        slidePos = ( GameScreen.intToFixed( -sprites.getFrameArea( frameIndex )[ 2 ] ) >> 1 );
        slideVel = 15000;
        slideTarget = GameScreen.intToFixed( GameScreen.viewCenterX );
        elapsed = 0;
        // The state steps after 200 ticks unless a snap brings it forward.
        nextStep = elapsed + 200;
      } else if( state == 0 ) {
        // panned in
        state = 1;
        final short[] bounds = sprites.getFrameArea( frameIndex );
        // Targets half a frame width beyond the right edge, so the sprite leaves the view.
        slideTarget = GameScreen.intToFixed( GameScreen.viewRight + ( bounds[ 2 ] >> 1 ) );
        nextStep = elapsed + 200;
      } else if( state == 1 ) {
        state = 2;
        // Option flag 8 shows the menu and waits; otherwise the next tick moves on.
        if( ResourceStore.optionFlags[ 8 ] ) {
          // create menu
          nextStep = -1;
          menu = new LayoutItem();
          menu.setImageItem( 8, 2060 );
          menu.measure();
        } else
          nextStep = elapsed + 1;
      } else if( state == 2 || state == 4 ) {
        // panned out
        if( frameIndex < sprites.frameCount ) {
          state = 3;
          ++frameIndex;
          slidePos = ( GameScreen.intToFixed( -sprites.getFrameArea( frameIndex )[ 2 ] ) >> 1 );
          slideVel = 15000;
          slideTarget = GameScreen.intToFixed( GameScreen.viewCenterX );
          elapsed = 0;
          nextStep = elapsed + 200;
        } else {
          // proceed with helper screen
          nextStep = -1;
          state = 5;
        }
      } else if( state == 3 ) {
        // panning out
        state = 4;
        final short[] bounds = sprites.getFrameArea( frameIndex );
        slideTarget = GameScreen.intToFixed( GameScreen.viewRight + ( bounds[ 2 ] >> 1 ) );
        nextStep = elapsed + 200;
      } else if( state == 5 ) {
        state = 6;
        GameScreen.playFade( 0, (short) -1 );
        setFlags( 1, false );
        releaseResources();
      } else if( state == 8 ) {
        // scene finished
        state = 6;
        setFlags( 1, false );
        releaseResources();
      }
    } else {
      // normal update
      final int pressed = GameScreen.getKeysPressed();
      switch( state ) {
        case 0:
        case 3:
          // panning in
          if( elapsed > 10 && slideToTarget() ) {
            nextStep = elapsed + 10;
          }
          break;

        case 1:
        case 4:
          // panned in
          slideToTarget();
          // Moves on at the first tick the spring overshoots the off-screen target, before it
          // settles.
          if( slidePos > slideTarget ) {
            nextStep = elapsed + 1;
          }

          break;

        case 2:
          // platform screen with menu
          if( menu != null )
            menu.dispatchEvent( null );
          break;

        case 5:
          // helper screen
          if( ( pressed & 0x200 ) != 0 ) {
            ResourceStore.setOption( 0, 0 );
            nextStep = elapsed + 1;
          } else if( ( pressed & 0x400 ) != 0 ) {
            ResourceStore.setOption( 0, 1 );
            nextStep = elapsed + 1;
          }
          break;
      } // switch state

      // Key 0x200 requests a step on the next tick in any state, which also ends the menu's wait.
      if( ( pressed & 0x200 ) != 0 ) {
        // finish menu
        nextStep = elapsed + 1;
      }
    }

    ++elapsed;
  }
  
  
  public final void moveBy( int xDir, int yDir )
  {
    // Key directions reach the menu only while it exists.
    if( menu != null ) {
      menu.handleKey( xDir, yDir );
    }
  }
  
}
