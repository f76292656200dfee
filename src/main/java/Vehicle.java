/*
 * Vehicle is one Actor subclass whose behaviour depends on kind (0 to 5), which the factory
 * methods fix along with the sprite set and the per-kind data payload. resetFlags sets each kind's
 * starting delay and flags, and update then runs that kind's frame-by-frame state machine. Most of
 * these machines are driven by counting delay down to zero. Kinds 1, 2 and 5 pick a random board
 * position when their countdown ends and retry on the next frame until canSpawnHere accepts it.
 * draw, drawShadow and setPosition branch on the same kind values, and update always ends by
 * copying pos into prevPos, which the next frame's collision sweeps read. The static scratch array
 * is shared by every instance.
 */
import javax.microedition.lcdui.Graphics;

public final class Vehicle extends Actor {

    /**
     * Every kind 4 vehicle gets this same array as physParams, so changing an element affects all
     * of them.
     */
    private static final short[] keyframes = {246, 0, 0, 100, 0, 0, 0};
    /**
     * One buffer for all instances: the kind 1 launch builds its vector here, and resolveCollision
     * receives its intersection point here, so a value is only valid until the next use.
     */
    private static int[] scratch = new int[3];
    // Per-kind payload: segment bounds, carried actor(s) or link plus collision rect
    private Object data = null;
    /**
     * Kind 4 uses this as the row index into GameScreen2.pieces, set by launch. Kind 5 uses it as
     * the bob direction, where 1 means rising.
     */
    private short phase = 0;
    public byte kind = -1;
    /**
     * Frame countdown; stays -1 until resetFlags or a kind branch assigns it.
     */
    public short delay = -1;

    /**
     * Instances come only from the factories, which is what sets kind to a value the branches
     * below recognise.
     */
    private Vehicle() {
    }

    /**
     * data stays null here; kind 4 is driven by launch and the frame 1 and frame 2 branch in
     * update.
     */
    public static final Vehicle newTurret() {
        Vehicle v = new Vehicle();
        v.kind = 4;
        v.setSpriteSet(Piece.ballFrames);
        v.physParams = keyframes;
        return v;
    }

    /**
     * The array is stored as given, not copied, and updateSegment writes six ints into it, so the
     * caller must pass at least six elements.
     */
    public static final Vehicle newBouncer(int[] data) {
        Vehicle v = new Vehicle();
        v.kind = 0;
        v.setSpriteSet(GameScreen2.sprites[1]);
        v.data = data;
        return v;
    }

    public static final Vehicle newWalker() {
        Vehicle v = new Vehicle();
        v.kind = 1;
        v.setSpriteSet(GameScreen2.sprites[1]);
        // A single overlay actor whose animation ends drive the kind 1 state changes and which
        // draw paints over the body.
        v.data = new Actor(GameScreen2.sprites[2]);
        return v;
    }

    public static final Vehicle newPair() {
        Vehicle v = new Vehicle();
        v.kind = 2;
        v.setSpriteSet(GameScreen2.sprites[1]);
        // Slot 0 is the actor put into GameScreen2.objects when a piece is released; slot 1 holds
        // the captured Piece while one is held.
        v.data = new Actor[]{new Actor(GameScreen2.sprites[2]), null};
        return v;
    }

    public static final Vehicle newSwarm() {
        Vehicle v = new Vehicle();
        v.kind = 3;
        v.setSpriteSet(GameScreen2.sprites[1]);
        // Slot 0 is the partner set by setLinked and slot 1 is the six-int box that updateRect
        // fills.
        v.data = new Object[]{null, new int[6]};
        return v;
    }

    public static final Vehicle newPickup() {
        Vehicle v = new Vehicle();
        v.kind = 5;
        // No data payload; setPosition pins this kind's height at 1500.
        v.setSpriteSet(GameScreen2.sprites[9]);
        return v;
    }

    @Override
    public final String toString() {
        return "Item(" + this.kind + ")";
    }

    @Override
    public final void resetFlags() {
        super.resetFlags();
        if (this.kind == 4) {
            // Kind 4 stays in flight only while flag 32 is set and nothing has been hit (see the
            // check after the sweep in update).
            setFlags(32, true);
        } else if (this.kind == 0) {
            // Zero delay lets a bouncer start moving on its first update.
            this.delay = 0;
        } else if (this.kind == 1) {
            // After these 50 frames, with flag 1 cleared, update takes the spawn path.
            this.delay = 50;
            setAnim(0, false, false);
            setFlags(4097, false);
        } else if (this.kind == 2) {
            this.delay = 20;
            // Sets 4096, clears flag 1, and empties the captured-piece slot so a stale Piece is
            // not released later.
            setAndClearFlags(4096, 1);
            ((Actor[]) this.data)[1] = null;
        } else if (this.kind == 3) {
            setAnim(0, true, false);
        } else if (this.kind == 5) {
            setFlags(1, false);
            // The first spawn attempt comes 100 frames after a reset.
            this.delay = 100;
        }
    }

    @Override
    public final void update() {
        int i;
        super.update();
        BaseItem current = GameScreen2.current();
        if (this.kind == 4) {
            // Flight happens only in frame 1. Once it ends, frame 2 runs a 10-frame countdown and
            // then clears flag 1.
            if (this.frameIndex == 1) {
                updatePhysics();
                // Sweeps from prevPos to pos through the pieces row chosen by phase, using the
                // radius of frame 1. launch sets phase to 1 for a teamId 0 launcher and to 0
                // otherwise.
                i = findCollision(GameScreen2.pieces[this.phase], 0, this.prevPos[0], this.prevPos[1], this.prevPos[2], getFrameRadius(1), 0, 32768);
                if (i >= 0) {
                    // The kick uses a quarter of the vehicle's velocity; for example, a launch
                    // speed of 3000 gives 750.
                    GameScreen2.pieces[this.phase][i].tryKick(50, this.vel[0] >> 2, this.vel[1] >> 2, 0);
                    if (isVisible()) {
                        GameScreen2.queueSound(this.phase == 0 ? 12 : 11);
                    }
                }
                // Either a hit or a missing flag 32 ends flight, and the 10-frame countdown
                // begins.
                if (i >= 0 || !hasAllFlags(32)) {
                    this.delay = 10;
                    this.frameIndex = 2;
                }
            } else if (this.delay > 0) {
                --this.delay;
                if (this.delay == 0) {
                    setFlags(1, false);
                }
            }
        } else if (this.kind == 0) {
            // Movement pauses while delay runs; a floor bounce sets delay to a random 10 to 100
            // frames.
            if (this.delay > 0) {
                --this.delay;
            } else {
                int[] iArr = this.pos;
                iArr[0] = iArr[0] + this.vel[0];
                int[] iArr2 = this.pos;
                iArr2[1] = iArr2[1] + this.vel[1];
                int[] iArr3 = this.pos;
                iArr3[2] = iArr3[2] + this.vel[2];
                // Hitting the floor clamps z to 0, reverses vz and pauses. Hitting the ceiling at
                // 15360 clamps and reverses without a pause.
                if (this.pos[2] < 0) {
                    this.pos[2] = 0;
                    this.vel[2] = this.vel[2] * -1;
                    this.delay = (short)GameScreen.randomRange(10, 100);
                } else if (this.pos[2] > 15360) {
                    this.pos[2] = 15360;
                    this.vel[2] = this.vel[2] * -1;
                }
                // The right test subtracts getWidth() because the segment reaches getWidth() past
                // pos[0] in updateSegment.
                if (this.pos[0] < GameScreen2.boardLeft || this.pos[0] > GameScreen2.boardRight - getWidth()) {
                    // Reversing and stepping once more puts the bouncer back inside. For example,
                    // x at boardLeft-30 with vx -100 becomes vx 100 and x boardLeft+70.
                    this.vel[0] = this.vel[0] * -1;
                    int[] iArr4 = this.pos;
                    iArr4[0] = iArr4[0] + this.vel[0];
                }
                if (this.pos[1] < GameScreen2.boardTop || this.pos[1] > GameScreen2.boardBottom) {
                    this.vel[1] = this.vel[1] * -1;
                    int[] iArr5 = this.pos;
                    iArr5[1] = iArr5[1] + this.vel[1];
                }
                // Keeps the collision box in data in step with the new position.
                updateSegment();
            }
        } else
        if (this.kind == 1) {
            Actor a = (Actor)this.data;
            if (this.delay > 0) {
                --this.delay;
                if (this.delay == 0) {
                    // Flag 1 set takes the placed branch; otherwise the countdown ending triggers
                    // a spawn attempt.
                    if (hasAllFlags(1)) {
                        if (hasAllFlags(512)) {
                            // frameIndex 1..4 maps to directionVectors entries 1, 3, 5 and 7, and
                            // the chosen vector is passed through GameScreen.scale2 before the
                            // ball is launched with it.
                            int dir = (this.frameIndex * 2) - 1;
                            scratch[0] = GameScreen.directionVectors[dir][0];
                            scratch[1] = GameScreen.directionVectors[dir][1];
                            GameScreen.scale2(scratch, 100, 8000);
                            GameScreen2.ball.setFlags(513, true);
                            GameScreen2.ball.launch(scratch[0], scratch[1], 0);
                            current.setFlags(134217728, true);
                            setFlags(512, false);
                            // A 20-frame cooldown follows before the countdown ends again.
                            this.delay = 20;
                            GameScreen2.queueSound(10);
                            GameScreen.startVibrate(10);
                        } else {
                            // Timing out without a held ball sets 4096, clears 256 and plays
                            // overlay animation 1, with 50 frames before the next expiry.
                            setAndClearFlags(4096, 256);
                            this.delay = 50;
                            a.setAnim(1, false, true);
                        }
                    } else {
                        // The random point is inset by half the sprite size on each axis. A
                        // refused spot sets delay to 1, so a new point is tried on the next frame.
                        int pw = getWidth() >> 1;
                        int ph = getHeight() >> 1;
                        setPosition(GameScreen.randomRange(GameScreen2.boardLeft + pw, GameScreen2.boardRight - pw), GameScreen.randomRange(GameScreen2.boardTop + ph, GameScreen2.boardBottom - ph), 0);
                        if (canSpawnHere()) {
                            // The random frameIndex later picks the launch direction, and the
                            // lifetime is 450 to 550 frames.
                            this.frameIndex = (byte)GameScreen.randomRange(1, 4);
                            a.setAnim(0, false, false);
                            this.delay = (short)GameScreen.randomRange(450, 550);
                            setFlags(4097, true);
                        } else {
                            this.delay = 1;
                        }
                    }
                } else {
                    a.update();
                    if (a.hasAllFlags(8)) {
                        // When the overlay sets flag 8, side records whether its frameDelay is
                        // positive, and the pair of animation and side picks the next state.
                        int side = a.frameDelay > 0 ? 1 : 0;
                        if (a.isAnim(0)) {
                            if (side != 0) {
                                a.setAnim(1, false, false);
                            } else {
                                a.setFrames(null, 0, false);
                                // Animation 0 ending with no positive frameDelay clears flag 1, so
                                // the next expiry takes the spawn path.
                                setFlags(1, false);
                            }
                        } else if (a.isAnim(1)) {
                            if (side != 0) {
                                a.setFrames(null, 0, false);
                                // Animation 1 ending with positive frameDelay sets 256 and clears
                                // 4096; 256 enables the catch test below.
                                setAndClearFlags(256, 4096);
                            } else {
                                a.setAnim(0, false, true);
                            }
                        }
                    }
                    // A catch needs flag 256, play allowed and a selected piece. The ball is then
                    // taken from that piece, parked 2560 above the vehicle, and launched 20 frames
                    // later by the 512 branch.
                    if (hasAllFlags(256) && GameScreen2.canPlay() && GameScreen2.selected != null) {
                        if (canHit(GameScreen2.ball, getFrameRadius(getFrame()))) {
                            GameScreen2.selected.releaseBall();
                            GameScreen2.ball.setFlags(513, false);
                            GameScreen2.ball.setPosition(this.pos[0], this.pos[1], this.pos[2] + 2560);
                            setAndClearFlags(512, 256);
                            this.delay = 20;
                        }
                    }
                }
            }
        } else
        if (this.kind == 2) {
            Actor[] pair = (Actor[])this.data;
            Actor a = pair[0];
            Piece p;
            // The countdown freezes while a piece is held (flag 512).
            if (this.delay > 0 && !hasAllFlags(512)) {
                --this.delay;
                if (this.delay == 0) {
                    if (hasAllFlags(1)) {
                        if (isAnim(0)) {
                            // On expiry while placed, animation 0 is replayed with the third
                            // argument true, or animation 1 moves on to 2. Clearing 256 then stops
                            // further captures.
                            setAnim(0, false, true);
                        } else if (isAnim(1)) {
                            setAnim(2, false, false);
                        }
                        setFlags(256, false);
                    } else {
                        int pw = getWidth() >> 1;
                        int ph = getHeight() >> 1;
                        setPosition(GameScreen.randomRange(GameScreen2.boardLeft + pw, GameScreen2.boardRight - pw), GameScreen.randomRange(GameScreen2.boardTop + ph, GameScreen2.boardBottom - ph), 0);
                        if (canSpawnHere()) {
                            setAnim(0, false, false);
                            // Sets flags 1 and 256 and hides the pair actor, giving a lifetime of
                            // 150 to 250 frames.
                            setFlags(257, true);
                            a.setFlags(1, false);
                            this.delay = (short)GameScreen.randomRange(150, 250);
                        } else {
                            this.delay = 1;
                        }
                    }
                }
            }
            if (hasAllFlags(256)) {
                if (GameScreen2.canPlay()) {
                    int radius = getFrameRadius(getFrame());
                    p = null;
                    // Both rows are searched, and a hit in row 1 replaces one found in row 0.
                    for (int side = 0; side < 2; side++) {
                        int hit = findHit(GameScreen2.pieces[side], 0, radius, 0, 96);
                        if (hit >= 0) {
                            p = GameScreen2.pieces[side][hit];
                        }
                    }
                    if (p != null) {
                        // The captured piece loses its ball and references, gets flags 33571872
                        // and shotTimer 0, and is pinned at the vehicle's x and y at height 0.
                        p.releaseBall();
                        p.clearReferences();
                        p.setAndClearFlags(33571872, 0);
                        p.shotTimer = 0;
                        p.setPosition(this.pos[0], this.pos[1], 0);
                        pair[1] = p;
                        if (!isAnim(1)) {
                            setAnim(1, false, false);
                        }
                        setAndClearFlags(512, 256);
                    }
                }
            } else if (hasAllFlags(512)) {
                p = (Piece)pair[1];
                int height = p.getFrameHeight(p.getFrame());
                // The piece is released once pos[2] plus its frame height is below zero. It then
                // gets shotTimer 300 and the vehicle's actor is added to objects.
                if (p.pos[2] + height < 0) {
                    p.resetFlags();
                    p.setFlags(33570816, true);
                    p.shotTimer = 300;
                    a.resetFlags();
                    a.setAnim(0, false, false);
                    a.setPosition(this.pos[0], this.pos[1], this.pos[2]);
                    a.setFlags(2048, true);
                    GameScreen2.objects.addElement(a);
                    if (isVisible()) {
                        GameScreen2.queueSound(10);
                    }
                    // Emptying the slot and going back to 256 lets the frozen countdown resume and
                    // allows another capture.
                    pair[1] = null;
                    setAndClearFlags(256, 512);
                }
            } else if (hasAllFlags(9)) {
                setFlags(1, false);
                this.delay = 20;
            }
            // The released actor lives in GameScreen2.objects and is updated here until it sets
            // flag 8, when it is hidden and removed.
            if (a.hasAllFlags(1)) {
                a.update();
                if (a.hasAllFlags(8)) {
                    a.setFlags(1, false);
                    GameScreen2.objects.removeElement(a);
                }
            }
        } else
        if (this.kind == 5) {
            if (this.delay > 0) {
                --this.delay;
                if (this.delay == 0) {
                    // An expiring visible pickup hides for 50 to 150 frames. A hidden one spawns
                    // only if play is allowed, and otherwise waits 100 frames.
                    if (hasAllFlags(1)) {
                        setFlags(1, false);
                        this.delay = (short)GameScreen.randomRange(50, 150);
                    } else if (GameScreen2.canPlay()) {
                        int pw = getWidth() >> 1;
                        int ph = getHeight() >> 1;
                        setPosition(GameScreen.randomRange(GameScreen2.boardLeft + pw, GameScreen2.boardRight - pw), GameScreen.randomRange(GameScreen2.boardTop + ph, GameScreen2.boardBottom - ph), 0);
                        if (canSpawnHere()) {
                            // The random value 1..5 becomes frameIndex and chooses the effect
                            // applied on pickup.
                            startAttack(GameScreen.randomRange(1, 5));
                        } else {
                            this.delay = 1;
                        }
                    } else {
                        this.delay = 100;
                    }
                }
            }
            if (hasAllFlags(1)) {
                // Bob up and down between the two heights
                if (this.phase == 1) {
                    // Starting at z 1500 with phase 1, vz grows by 80 each frame (80, 160, ...)
                    // until z reaches 1700. Phase 0 then pulls it back until z drops to 1300 or
                    // lower, and vz stays within ±350.
                    if (this.pos[2] < 1700) {
                        int[] iArr9 = this.vel;
                        iArr9[2] = iArr9[2] + 80;
                    } else {
                        this.phase = 0;
                    }
                } else if (this.pos[2] > 1300) {
                    int[] iArr10 = this.vel;
                    iArr10[2] = iArr10[2] - 80;
                } else {
                    this.phase = 1;
                }
                if (this.vel[2] < -350) {
                    this.vel[2] = -350;
                } else if (this.vel[2] > 350) {
                    this.vel[2] = 350;
                }
                int[] iArr11 = this.pos;
                iArr11[2] = iArr11[2] + this.vel[2];
                if (GameScreen2.canPlay()) {
                    int radius = getFrameRadius(getFrame());
                    Piece p = null;
                    // Row 0 is searched first and the first hit stops the search.
                    for (i = 0; i < 2; i++) {
                        int side = findHit(GameScreen2.pieces[i], 0, radius, 0, 0);
                        if (side >= 0) {
                            p = GameScreen2.pieces[i][side];
                            break;
                        }
                    }
                    if (p != null) {
                        if (this.frameIndex == 1) {
                            GameScreen2.ball.bounceTimer = 100;
                        } else if (this.frameIndex == 2) {
                            p.triggerSpecial();
                        } else if (this.frameIndex == 3) {
                            p.triggerFoul();
                        } else if (this.frameIndex == 4) {
                            p.triggerSprint();
                        } else if (this.frameIndex == 5) {
                            GameScreen2.selectPiece(p);
                        }
                        GameScreen2.queueSound(4);
                        // Using the pickup hides it and schedules the next spawn 50 to 150 frames
                        // away.
                        setFlags(1, false);
                        this.delay = (short)GameScreen.randomRange(50, 150);
                    }
                }
            }
        }
        // This runs for every kind; the kind 4 sweep and resolveCollision both read prevPos as the
        // previous frame's position.
        this.prevPos[0] = this.pos[0];
        this.prevPos[1] = this.pos[1];
        this.prevPos[2] = this.pos[2];
    }

    /**
     * Callers can force an effect: dir becomes frameIndex, phase 1 starts the bob rising, and the
     * visible lifetime is 250 to 350 frames.
     */
    public final void startAttack(int dir) {
        this.frameIndex = (byte)dir;
        this.phase = 1;
        setFlags(1, true);
        this.delay = (short)GameScreen.randomRange(250, 350);
    }

    @Override
    public final void draw(Graphics g, int x, int y, int frame, boolean flip) {
        if (this.kind == 0) {
            int y2;
            SpriteSheet ss = GameScreen2.sprites[2];
            // Kind 0 is lifted by the frame's bounds[3] and by its height converted to pixels, and
            // then sheet 2 is drawn tiled at that same point.
            y2 = y - this.spriteSet.frameBounds[3];
            if (this.pos[2] > 0) {
                y2 -= GameScreen.fixedToInt(this.pos[2]);
            }
            this.spriteSet.drawFrame(g, x, y2, frame, flip);
            ss.drawTiled(g, x, y2, frame, flip, 1, -50);
            return;
        } else if (this.kind == 1) {
            short[] bounds = this.spriteSet.getFrameArea(frame);
            // The origin moves by the frame area's offset. While the overlay plays animation 0
            // only the overlay is drawn, and the body jitters by up to 1 pixel while flag 512 is
            // set.
            x -= bounds[0];
            y -= bounds[1];
            Actor a = (Actor)this.data;
            if (a.isAnim(0)) {
                a.spriteSet.drawFrame(g, x, y, a.getFrame(), flip);
                return;
            }
            int ox = 0;
            int oy = 0;
            if (hasAllFlags(512)) {
                ox = GameScreen.randomRange(-1, 1);
                oy = GameScreen.randomRange(-1, 1);
            }
            this.spriteSet.drawFrame(g, x + ox, y + oy, frame, flip);
            if (a.isAnim(1)) {
                a.spriteSet.drawFrame(g, x, y, a.getFrame(), flip);
                return;
            }
            return;
        } else if (this.kind == 5) {
            // Blink during the last frames before disappearing
            if (hasAllFlags(1) && (this.delay > 30 || this.delay % 4 < 2)) {
                super.draw(g, x, y, frame, flip);
                return;
            }
            return;
        } else {
            super.draw(g, x, y, frame, flip);
            return;
        }
    }

    @Override
    public final void drawShadow(Graphics g) {
        // Kind 4 has a shadow only in flight frame 1. Kind 0 draws a 4-pixel bar in the world's
        // palette colour 2 at its ground position, and kinds 1 and 2 draw no shadow.
        if ((this.kind == 4 && this.frameIndex == 1) || this.kind == 3 || this.kind == 5) {
            super.drawShadow(g);
        } else if (this.kind == 0) {
            int x = GameScreen.fixedToViewX(this.pos[0]);
            int y = GameScreen.fixedToViewY(this.pos[1]);
            g.setColor(GameScreen2.colorPalette[GameScreen2.worldIndex][2]);
            g.fillRect(x, y - 4, this.spriteSet.frameBounds[2], 4);
        }
    }

    /**
     * Called after each kind 0 move and from setPosition; data must be the int array passed to
     * newBouncer.
     */
    private void updateSegment() {
        // Box from pos to pos plus (getWidth(), 0, getHeight()). It has no depth in y.
        int[] arr = (int[])this.data;
        arr[0] = this.pos[0];
        arr[1] = this.pos[1];
        arr[2] = this.pos[2];
        arr[3] = this.pos[0] + getWidth();
        arr[4] = this.pos[1];
        arr[5] = this.pos[2] + getHeight();
    }

    /**
     * Called only from setPosition for kind 3, so the box changes only when the vehicle is placed
     * again.
     */
    private void updateRect() {
        Object[] arr = (Object[])this.data;
        int[] rect = (int[])arr[1];
        // The box is centred on pos[0] with a half-width of getFrameRadius(1), rises
        // getFrameHeight(1) in z, and is flat in y.
        int x = getFrameRadius(1);
        int y = getFrameHeight(1);
        rect[0] = this.pos[0] - x;
        rect[1] = this.pos[1];
        rect[2] = this.pos[2];
        rect[3] = this.pos[0] + x;
        rect[4] = this.pos[1];
        rect[5] = this.pos[2] + y;
    }

    /**
     * Until a partner is stored here, resolveCollision always returns false.
     */
    public final void setLinked(Vehicle v) {
        Object[] arr = (Object[])this.data;
        arr[0] = v;
    }

    /**
     * Tests the object's step from prevPos to pos, raised by radius, against this box. On a hit,
     * pos is shifted by the offset to the linked vehicle and prevPos becomes the intersection
     * point plus that offset. For example, with this at (0,0,0) and the partner at (5000,2000,0),
     * obj moves by (5000,2000,0).
     */
    public final boolean resolveCollision(Actor obj, int radius) {
        Object[] arr = (Object[])this.data;
        Vehicle v = (Vehicle)arr[0];
        if (v != null && GameScreen.intersectPolygon(obj.pos[0], obj.pos[1], obj.pos[2] + radius, obj.prevPos[0], obj.prevPos[1], obj.prevPos[2] + radius, 0, (int[])arr[1], scratch)) {
            int dx = v.pos[0] - this.pos[0];
            int dy = v.pos[1] - this.pos[1];
            int dz = v.pos[2] - this.pos[2];
            int[] iArr = obj.pos;
            iArr[0] = iArr[0] + dx;
            int[] iArr2 = obj.pos;
            iArr2[1] = iArr2[1] + dy;
            int[] iArr3 = obj.pos;
            iArr3[2] = iArr3[2] + dz;
            obj.prevPos[0] = scratch[0] + dx;
            obj.prevPos[1] = scratch[1] + dy;
            obj.prevPos[2] = scratch[2] + dz;
            if (isVisible()) {
                GameScreen2.queueSound(10);
            }
            return true;
        }
        return false;
    }

    @Override
    public final void setPosition(int x, int y, int z) {
        if (this.kind == 5) {
            // Pickups always sit at height 1500, between the 1300 and 1700 bob limits.
            z = 1500;
        }
        super.setPosition(x, y, z);
        if (this.kind == 0) {
            updateSegment();
            // Each placement gives a bouncer a random direction: ±100 on x and y and ±50 on z.
            this.vel[0] = GameScreen.randomRange(1, 2) == 1 ? 100 : -100;
            this.vel[1] = GameScreen.randomRange(1, 2) == 1 ? 100 : -100;
            this.vel[2] = GameScreen.randomRange(1, 2) == 1 ? 50 : -50;
        } else if (this.kind == 3) {
            updateRect();
        }
    }

    public final boolean canSpawnHere() {
        // Kinds 0 and 4 are always accepted.
        if (this.kind == 1 || this.kind == 2 || this.kind == 3 || this.kind == 5) {
            int radius = getFrameRadius(1);
            // Refuses a square of half-side radius that overlaps a start zone, and also a spot
            // within margin plus radius of the board centre.
            if (GameScreen.findOverlap(this.pos[0] - radius, this.pos[1] - radius, this.pos[0] + radius, this.pos[1] + radius, GameScreen2.startZones, 0) >= 0) {
                return false;
            }
            if (GameScreen.withinSphere(this.pos[0], this.pos[1], 0, GameScreen2.boardCenterX, GameScreen2.boardCenterY, 0, GameScreen2.margin + radius)) {
                return false;
            }
            if (this.kind == 5 && !isVisible()) {
                return false;
            }
            if (this.kind == 1 || this.kind == 2 || this.kind == 5) {
                int size = GameScreen2.objects.size();
                for (int i = 0; i < size; i++) {
                    Actor b = (Actor) GameScreen2.objects.elementAt(i);
                    // Refuses positions that reach any other object with flag 1 set; kind 3 skips
                    // this test.
                    if (b != this && b.hasAllFlags(1) && canHit(b, radius)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public final void launch(Piece p, int x, int y) {
        // A vehicle that still has flag 1 set ignores a new launch.
        if (!hasAllFlags(1)) {
            resetFlags();
            setPosition(p.pos[0], p.pos[1], p.getFrameHeight(p.getFrame()));
            this.vel[0] = x;
            this.vel[1] = y;
            // The horizontal direction is normalized to length 3000, with a fixed upward speed of
            // 375, and the launch starts from the top of the piece's current frame.
            GameScreen.normalize2(this.vel, 3000);
            this.vel[2] = 375;
            this.phase = (short)(p.teamId == 0 ? 1 : 0);
        }
    }
}
