/*
 * Runs one player piece on a two-sided pitch. Static state holds each side's sprites, sounds,
 * strategy grid and set-piece tables, and each piece steers toward a target every tick. update()
 * is the per-tick entry: it counts down timers, picks human input, keeper AI (handleDefense) or
 * field AI (updateAI), adds the steering vector to vel, runs physics, then animates and checks
 * collisions. Helpers such as evaluatePosition, scoreTarget and the kick methods share the static
 * scratch buffer, the counters and preferShoot, so a result must be read right after the call that
 * wrote it. loadTeams must run before setTeam, and loadStrategy and loadSitTables before
 * chooseTarget reads their tables.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Builds on Actor's pos, vel, prevPos, physParams, flag bits and frames; all per-side arrays below
 * are indexed by teamId 0 or 1.
 */
public final class Piece extends Actor {
    // Per-world movement presets; [6] is the velocity below which a piece snaps to its target, [7] scales running speed
    private static final short[][] presetTable = new short[][]{
            {235, 200, 10, 240, -400, -50, 150, 256},
            {235, 205, 10, 240, -400, -100, 150, 256},
            {235, 180, 10, 240, -400, 0, 150, 256},
            {235, 245, 10, 240, -400, -100, 50, 100},
            {235, 190, 10, 160, -400, -50, 150, 256}
    };

    // Team type loaded for each side
    public static byte[] teamIds = new byte[]{-1, -1};
    /**
     * One sheet per side, filled by loadTeams; setTeam gives it to player indices 0..4, and it
     * stays null until the first load.
     */
    public static SpriteSheet[] teamFrames = null;
    /**
     * Sheet that setTeam gives to player index 5 of each side instead of teamFrames.
     */
    public static SpriteSheet[] teamIcons = null;

    // Team strategies
    public static byte[] strategyIds = new byte[]{-1, -1};
    /**
     * Indexed [side][row][cell]: ten rows of 35 bytes each, read from a .tac file. Each byte packs
     * a column in its high nibble and a row in its low nibble, in sixteenths of the board.
     * chooseTarget reads rows 0..4 when this side lacks the ball and rows 5..9 when a teammate
     * holds it.
     */
    private static byte[][][] strategyData = new byte[2][10][35];

    // Per-side AI skill values
    public static byte[] teamPower = new byte[]{0, 0};
    /**
     * Compared against random rolls in updateAI, and also sets cooldown lengths in startSlide and
     * startTackle.
     */
    public static byte[] teamAggression = new byte[]{0, 0};
    /**
     * applyFriction jitters kicks by 100 minus this value, so 100 or more gives perfectly accurate
     * kicks.
     */
    public static byte[] teamSpeed = new byte[]{0, 0};

    // Speeds
    public static int[] speedFactors = new int[]{0, 0};

    // Set-piece formation tables, one row per player (attacking side uses rows 5..9)
    public static byte[][] sitTables = new byte[10][18];

    /**
     * opponentTeam is always the other side index, and playerIndex runs 0..5 within
     * GameScreen2.pieces[teamId].
     */
    public byte teamId = -1, opponentTeam = -1, playerIndex = -1;
    /**
     * Index 0..7 into GameScreen.directionVectors; setFacing ignores negative values.
     */
    public byte facing = -1;
    /**
     * Recomputed each tick in update from speedFactors and the world preset, except while the
     * charge bit 0x00020000 holds it.
     */
    public int speed = 0;

    /**
     * Each timer counts down once per tick in update; reaching zero clears a fixed group of flag
     * bits, so a timer's length is how long those states last.
     */
    public short shotTimer = 0, stunTimer = 0, cooldown = 0;
    /**
     * Player index that goalkeeperDistribute last examined; it moves one teammate forward per
     * call.
     */
    public byte passTarget = 0;

    // Movement calculations and helper values
    public int targetX = 0, targetY = 0, pathX, pathY;
    /**
     * When true, the piece first heads for the waypoint pathX/pathY and only then for
     * targetX/targetY (see settleAtTarget and chooseTarget).
     */
    public boolean hasTarget;

    /**
     * Steering impulse for this tick: zeroed at the start of update, filled by the control code,
     * then added to vel before physics.
     */
    public int[] velocity = {0, 0, 0};
    /**
     * Shared work vector for all pieces; intersection helpers also write their results into it, so
     * its contents are valid only until the next helper call.
     */
    private static int[] scratch = new int[3];

    /**
     * Filled only while evaluatePosition scores the ball carrier: opponents within 0x3c00, those
     * also within 0x1e00, and those ahead toward the goal.
     */
    private static byte carrierCount, nearbyCount, candidateCount;
    /**
     * Opponents near the carrier, stored in slots 0..carrierCount-1.
     */
    private static Piece[] nearbyOpponents = new Piece[6];
    /**
     * Nearest opponent ahead of the carrier; aimAtGoal turns aside from it.
     */
    private static Piece closestDefender = null;
    /**
     * Set by scoreTarget when a pass should be lofted; callers pass it to moveTowardPlayer
     * straight after scoring.
     */
    private static boolean preferShoot = false;

    /**
     * Human pass target: -1 none, 0..5 a teammate, 6 the goal. targetHold is how many more ticks
     * that choice survives without being renewed.
     */
    private static byte nextTarget = -1, targetHold = 0;
    /**
     * Allocated only while team type 2 is loaded: five rows of 16 ints, holding a view x,y pair
     * for each of the eight facings of the spin.
     */
    private static int[][] trailPoints = null;

    // Team-specific extra sprites
    private static SpriteSheet keeperFrames = null;
    /**
     * ballFrames and tactics exist only while team type 3 is loaded; loadTeams drops them when
     * that type leaves.
     */
    public static SpriteSheet ballFrames = null;
    public static Vehicle tactics = null;

    // Assigns the piece to a team slot and resets it
    public final void setTeam(byte teamId, byte player) {
        this.teamId = teamId;
        playerIndex = player;
        // Flips 0 to 1 and anything else to 0, so opponentTeam indexes the other side's arrays.
        opponentTeam = this.teamId == 0 ? (byte) 1 : (byte) 0;
        facing = 0;
        // Movement preset of the current world
        physParams = presetTable[GameScreen2.worldIndex];
        // Graphics
        if (player == 5) setSpriteSet(teamIcons[teamId]);
        else setSpriteSet(teamFrames[teamId]);
        // Must come after teamId, playerIndex and the sprite set are set, because the reset reads
        // the frame radius and speedFactors[teamId] to place the piece.
        resetFlags();
    }

    // Player representation as a string
    public final String toString() {
        // The team name comes from ResourceStore.strings at offset 26 plus the side's team type.
        return "Player(" + ResourceStore.strings[26 + teamIds[teamId]] + teamId + " player" + playerIndex + ")";
    }

    // Load team resources
    public static final void loadTeams(byte team1Id, byte team2Id) throws IOException {
        // Swap into temporary arrays to unload unused resources
        SpriteSheet[] teamSprites = teamFrames;
        // The old arrays are kept so that resources still needed by the new pair can be reused
        // instead of reloaded.
        SpriteSheet[] teamUIs = teamIcons;
        byte[] oldTeamIds = teamIds;
        // Sound slots 11 and 12 hold each side's block 17; the old ones are kept for the same
        // reuse.
        Input[] oldSounds = new Input[]{GameScreen2.sounds[11], GameScreen2.sounds[12]};
        // Load requested team IDs
        teamIds = new byte[]{team1Id, team2Id};
        teamFrames = new SpriteSheet[]{null, null};
        teamIcons = new SpriteSheet[]{null, null};
        Input[] blocks = new Input[]{null, null};
        // Cleared now so that only the blocks assigned at the end stay referenced from the sound
        // table.
        GameScreen2.sounds[11] = null;
        GameScreen2.sounds[12] = null;

        // Unload unused resources
        if (teamSprites != null) {
            for (int i = 0; i < teamSprites.length; ++i) {
                // Slots whose team type appears in the new pair survive; all others drop their
                // type-specific extras and are marked -1, so the reuse search below cannot match
                // them.
                if (oldTeamIds[i] == team1Id || oldTeamIds[i] == team2Id) continue;
                if (oldTeamIds[i] == 3) {
                    tactics = null;
                    ballFrames = null;
                } else if (oldTeamIds[i] == 4) {
                    keeperFrames = null;
                } else if (oldTeamIds[i] == 2) {
                    trailPoints = null;
                }
                teamSprites[i] = null;
                teamUIs[i] = null;
                oldTeamIds[i] = -1;
                oldSounds[i] = null;
            }
            // Runs only when something could have been dropped, so freed sheets can be reclaimed
            // before the new pak files are read.
            System.gc();
        }

        // Load resources
        ResourceStore loader = new ResourceStore();
        // Each side tries three sources in order: an old slot with the same team type, the earlier
        // new side if both sides share a type, and finally its pak file.
        for (int i = 0; i < teamIds.length; ++i) {
            int p;
            if (teamSprites != null) {
                for (p = 0; p < oldTeamIds.length; ++p) {
                    if (teamIds[i] != oldTeamIds[p]) continue;
                    teamFrames[i] = teamSprites[p];
                    teamIcons[i] = teamUIs[p];
                    blocks[i] = oldSounds[p];
                    break;
                }
            }
            for (p = 0; p < i; ++p) {
                if (teamIds[i] != teamIds[p]) continue;
                teamFrames[i] = teamFrames[p];
                teamIcons[i] = teamIcons[p];
                blocks[i] = blocks[p];
                break;
            }
            if (teamFrames[i] == null) {
                // For example, team type 3 reads "/Team3.pak": resource 0 gives the frames, 1 the
                // icons, 2 the ball frames, and a turret vehicle is also created with its bit 1
                // cleared.
                loader.loadResources("/Team" + teamIds[i] + ".pak", true);
                teamFrames[i] = loader.getStreamResource(0);
                teamIcons[i] = loader.getStreamResource(1);
                if (teamIds[i] == 3) {
                    ballFrames = loader.getStreamResource(2);
                    tactics = Vehicle.newTurret();
                    tactics.resetFlags();
                    tactics.setFlags(1, false);
                } else if (teamIds[i] == 4) {
                    keeperFrames = loader.getStreamResource(2);
                } else if (teamIds[i] == 2) {
                    trailPoints = new int[5][4 * 4];
                }
                blocks[i] = loader.getBlock(17);
            }
            // Advances progress once per side, whether it was loaded or reused.
            GameScreen.advanceProgress();
        }

        // Assign sounds
        GameScreen2.sounds[11] = blocks[0];
        GameScreen2.sounds[12] = blocks[1];
    }

    // Load specific strategy file
    public static final void loadStrategy(byte team, byte strategy, boolean progress) throws IOException {
        // Reading is skipped when the side already holds this strategy, but progress still
        // advances once.
        if (strategyIds[team] != strategy) {
            InputStream input;
            // The name is the strategy number under the resource root; for example, 3 gives
            // "/3.tac".
            if ((input = "".getClass().getResourceAsStream("/" + strategy + ".tac")) == null) {
                throw new IOException("Strategy not found: " + strategy);
            }
            // Announces 350 steps, the ten rows of 35 bytes read below.
            if (progress) ResourceStore.beginProgress(35 * 10);
            for (int i = 0; i < strategyData[team].length; ++i) {
                ResourceStore.readFully(input, strategyData[team][i], 0, strategyData[team][i].length);
            }
            input.close();
            // The id is recorded only after every row has been read, so a read that throws leaves
            // the old id and the next call tries again.
            strategyIds[team] = strategy;
        }
        if (progress) GameScreen.advanceProgress();
    }


    // Set-piece formation table loader
    public static final void loadSitTables() throws IOException {
        InputStream input;
        if ((input = "".getClass().getResourceAsStream("/sit.sit")) == null) {
            throw new IOException("sit.sit file not found");
        }
        // Announces 180 steps, matching ten rows of 18 bytes.
        ResourceStore.beginProgress(18 * 10);
        for (int i = 0; i < sitTables.length; ++i) {
            ResourceStore.readFully(input, sitTables[i], 0, sitTables[i].length);
        }
        input.close();
        int i = 0;
        int j = 0;
        int k = 0;
        GameScreen.advanceProgress();
    }

    // Statistics setter
    public static final void setTeamStats(int id, int power, int aggression, int speed, int dynamicSpeed) {
        // Power, aggression and speed are narrowed to byte, so values above 127 wrap negative.
        teamPower[id] = (byte) power;
        teamAggression[id] = (byte) aggression;
        teamSpeed[id] = (byte) speed;
        // For example, dynamicSpeed 100 gives 600; resetFlags then turns that into 600 for worlds
        // with preset[7] = 256, or 600*100>>8 = 234 in world 3.
        speedFactors[id] = 6 * dynamicSpeed;
    }

    // Resets position to the kick-off spot
    public final void resetFlags() {
        super.resetFlags();
        // Player index 5 gets bit 67108864, the bit that sends update to handleDefense and limits
        // the piece to its start zone.
        if (playerIndex == 5) setFlags(67108864, true);
        // The kick-off spot depends on the current frame radius, so it must be computed after
        // super.resetFlags.
        computeKick(pos);
        setPosition(pos[0], pos[1], pos[2]);
        speed = speedFactors[teamId] * presetTable[GameScreen2.worldIndex][7] >> 8;
    }

    // Computes kick-off position
    public final void computeKick(int[] out) {
        // The spacing scales with the current frame radius; for example, radius 1000 puts player 0
        // at x = -3000 and player 4 at x = -15000.
        int radius = this.getFrameRadius(this.getFrame());
        // Side order 0 offsets y by -radius from boardCenterY, and side order 1 by +radius.
        int lineRef = GameScreen2.sideOrder[this.teamId] == 0 ? -1 : 1;
        // Players line up at growing negative x, one frame radius off the centre line on the own
        // side.
        out[0] = -radius * 3 * (this.playerIndex + 1);
        out[1] = GameScreen2.boardCenterY + lineRef * radius;
        out[2] = 0;
    }

    // Picks the best-placed teammate; lower scores win
    public final Piece findBestOpponent(boolean target) {
        Piece closest = null;
        // score is reused as the noise base: rand = (100 - power) / 10, so power 70 adds ±3 to
        // every score, and power 91 or more adds none.
        int score = 100 - teamPower[this.teamId];
        int rand = score / 10;
        int best = Integer.MAX_VALUE;
        // Only teammates are scored, indices 0..5, skipping this piece.
        for (int i = 0; i <= 5; ++i) {
            if (this != GameScreen2.pieces[this.teamId][i]) {
                score = GameScreen2.pieces[this.teamId][i].evaluatePosition();
                if (target) {
                    // scoreTarget also overwrites preferShoot, so after the loop it reflects the
                    // last teammate scored, not the winner. Callers therefore score the winner
                    // again before passing.
                    score += this.scoreTarget(GameScreen2.pieces[this.teamId][i].pos[0], GameScreen2.pieces[this.teamId][i].pos[1]);
                }
                if (rand > 0) {
                    score += GameScreen.randomRange(-rand, rand);
                }
                // Strict less-than keeps the earlier index on ties.
                if (closest == null || score < best) {
                    closest = GameScreen2.pieces[this.teamId][i];
                    best = score;
                }
            }
        }
        return closest;
    }

    // Finds nearest teammate relative to the player
    public final Piece findNearestPlayer() {
        Piece closest = null;
        // Squares are taken in long so that large coordinate differences cannot overflow.
        long best = Long.MAX_VALUE;
        for (int i = 0; i <= 5; ++i) {
            if (this != GameScreen2.pieces[teamId][i]) {
                long dx = pos[0] - GameScreen2.pieces[teamId][i].pos[0];
                long dy = pos[1] - GameScreen2.pieces[teamId][i].pos[1];
                long distance = dx * dx + dy * dy;
                if (closest == null || distance < best) {
                    closest = GameScreen2.pieces[teamId][i];
                    best = distance;
                }
            }
        }
        return closest;
    }

    // Passes to the best-placed teammate, or kicks the ball upfield when that teammate is near the own line
    private void chaseBall() {
        // Scoring without the pass cost picks the least pressed teammate, whatever the passing
        // lane.
        Piece closest = findBestOpponent(false);
        // Column 4 of exitLines is the goal line for side order 0 and column 1 for side order 1,
        // so diff is the teammate's distance from this side's own goal line.
        int diff = closest.pos[1] - GameScreen2.exitLines[GameScreen2.sideOrder[this.teamId]][GameScreen2.sideOrder[this.teamId] == 0 ? 4 : 1];
        // A teammate within a third of the board height of the own line is not passed to; instead
        // the ball is cleared straight upfield with 2500 forward and 2500 up.
        if (Math.abs(diff) < GameScreen2.boardHeight / 3) {
            scratch[0] = 0;
            scratch[1] = GameScreen2.sideOrder[this.teamId] == 0 ? 2500 : -2500;
            scratch[2] = 2500;
            this.applyMove(scratch);
        } else {
            // Rescoring the chosen teammate sets preferShoot for this particular pass.
            this.scoreTarget(closest.pos[0], closest.pos[1]);
            moveTowardPlayer(closest, preferShoot);
        }
    }

    // Attempts to catch a ball flying toward the own goal
    private void tryInterceptPass() {
        // A roll above teamPower skips the attempt, so power 60 tries on roughly 60 percent of
        // ticks.
        int chance = GameScreen.randomRange(0, 100);
        if (chance > teamPower[this.teamId]) return;

        // Check if ball is flying in our direction
        if ((GameScreen2.sideOrder[this.teamId] != 0 || GameScreen2.ball.vel[1] >= 0) &&
                (GameScreen2.sideOrder[this.teamId] != 1 || GameScreen2.ball.vel[1] <= 0)) return;

        // One tick ahead along the ball's velocity, giving the second point of the ball's line.
        int currentX = GameScreen2.ball.pos[0] + GameScreen2.ball.vel[0];
        int currentY = GameScreen2.ball.pos[1] + GameScreen2.ball.vel[1];
        // Find intersection with our goal line
        if (!GameScreen.intersectAtX(
                GameScreen2.ball.pos[1], GameScreen2.ball.pos[0],
                currentY, currentX,
                GameScreen2.sideOrder[this.teamId] == 0
                        ? GameScreen2.exitLines[GameScreen2.sideOrder[this.teamId]][4]
                        : GameScreen2.exitLines[GameScreen2.sideOrder[this.teamId]][1],
                GameScreen2.exitLines[GameScreen2.sideOrder[this.teamId]][0],
                GameScreen2.exitLines[GameScreen2.sideOrder[this.teamId]][3],
                scratch
        )) return;

        // Distance of the player from the ball's path
        int side = GameScreen.signedDistance(this.pos[0], this.pos[1],
                GameScreen2.ball.pos[0], GameScreen2.ball.pos[1], currentX, currentY);
        int distance = Math.abs(side);

        // The ball velocity rotated a quarter turn and flipped by that sign, so it points from the
        // player toward the ball's path.
        int normalX = -GameScreen2.ball.vel[1];
        int normalY = GameScreen2.ball.vel[0];
        if (side < 0) {
            normalX = -normalX;
            normalY = -normalY;
        }
        int sideAfter = GameScreen.signedDistance(GameScreen2.ball.pos[0], GameScreen2.ball.pos[1],
                this.pos[0], this.pos[1], this.pos[0] + normalX, this.pos[1] + normalY);
        // Gives up when both signed distances have the same sign.
        if ((side < 0) == (sideAfter < 0)) return;

        int offset = Math.abs(sideAfter);
        int ballSpeed = (int) GameScreen.length2D(GameScreen2.ball.vel[0], GameScreen2.ball.vel[1]);
        // Gives up when the crossing is eight or more ticks of ball travel away.
        if (ballSpeed * 8 <= offset) return;

        // Ticks until the ball crosses the player's line
        int time = offset / ballSpeed;
        if (time <= 0) return;

        // Per-tick running distance: speed scaled by preset[1]/256, then by preset[0]/256. For
        // example, 600 with 200 and 235 gives 468, then 429.
        int scaledV = (this.speed * this.physParams[1] >> 8) * this.physParams[0] >> 8;
        int distanceY = 0;
        // Only when the ball has bit 32 is its height at the crossing simulated; otherwise it is
        // taken as zero.
        if (GameScreen2.ball.hasAllFlags(32)) {
            // Estimate ball height at that time
            distanceY = GameScreen2.ball.pos[2];
            int fallSpeed = GameScreen2.ball.vel[2];
            for (int i = 0; i < time; ++i) {
                // Same order as the ball's per-tick motion: gravity physParams[3] is subtracted,
                // then the result is damped by physParams[0]/256, then the height is advanced.
                fallSpeed = fallSpeed - GameScreen2.ball.physParams[3];
                fallSpeed = fallSpeed * GameScreen2.ball.physParams[0] >> 8;
                distanceY += fallSpeed;
            }
        }
        scratch[0] = normalX;
        scratch[1] = normalY;
        int reach = this.getFrameRadius(this.getFrame()) + GameScreen2.ball.getFrameRadius(GameScreen2.ball.getFrame());
        // Runs instead of leaping only when the gap can be covered in time-1 ticks and the ball
        // will be lower than the two radii combined.
        if (distance < (time - 1) * scaledV && distanceY < reach) {
            // Reachable on foot: run to the interception point
            GameScreen.normalize2(scratch, distance);
            this.targetX = this.pos[0] + scratch[0];
            this.targetY = this.pos[1] + scratch[1];
            this.hasTarget = false;
            setFlags(0x00200000, true); // Move to
            return;
        }

        // Otherwise leap toward the ball's path
        setFlags(0x001000a0, true);
        setAnim(3, false, false);
        // The leap lasts as many ticks as the ball needs to arrive; the cast to byte wraps values
        // above 127.
        shotTimer = (short) (byte) time;
        // Horizontal leap speed covers the gap in that time, capped at 1600.
        int leap = distance / time;
        GameScreen.normalize2(scratch, leap > 1600 ? 1600 : leap);
        this.vel[0] = scratch[0];
        this.vel[1] = scratch[1];
        // The vertical speed needed to reach height distanceY after time ticks against gravity g:
        // (h + g·t²)/t. For example, h = 0, g = 240, t = 4 gives 960. It is then clamped to the
        // range 2g to 1600.
        this.vel[2] = (distanceY + this.physParams[3] * (time * time)) / time;
        if (this.vel[2] > 1600) this.vel[2] = 1600;
        else if (this.vel[2] < this.physParams[3] << 1) this.vel[2] = this.physParams[3] << 1;
        // Jitter scales with the full 3D leap speed.
        applyFriction(this.vel, (int) GameScreen.length3D(this.vel[0], this.vel[1], this.vel[2]));
    }

    // Places the player between the ball and its own goal, limited by the opposing players' line
    private void moveToFormation() {
        // Centre x of the own goal, and its line y from column 4 or 1 as in chaseBall.
        int positionX = (GameScreen2.exitLines[GameScreen2.sideOrder[this.teamId]][0] + GameScreen2.exitLines[GameScreen2.sideOrder[this.teamId]][3]) >> 1;
        int positionY = GameScreen2.exitLines[GameScreen2.sideOrder[this.teamId]][GameScreen2.sideOrder[this.teamId] == 0 ? 4 : 1];
        scratch[0] = GameScreen2.ball.pos[0] - positionX;
        scratch[1] = GameScreen2.ball.pos[1] - positionY;
        // Half the goal width, so the target lies on a circle around the goal centre, toward the
        // ball. For example, a goal spanning 0..20000 gives centre 10000 and radius 10000.
        int distance = GameScreen2.exitLines[GameScreen2.sideOrder[this.teamId]][3] - GameScreen2.exitLines[GameScreen2.sideOrder[this.teamId]][0] >> 1;
        GameScreen.normalize2(scratch, distance);
        this.targetX = positionX + scratch[0];
        this.targetY = positionY + scratch[1];
        this.hasTarget = false;

        // Scans all opponents for their smallest and largest y, starting from viewHeight and 0
        // respectively.
        distance = GameScreen2.viewHeight;
        int minDistance = 0;
        for (int i = 0; i < GameScreen2.pieces[this.opponentTeam].length; ++i) {
            if (GameScreen2.pieces[this.opponentTeam][i].pos[1] < distance) {
                distance = GameScreen2.pieces[this.opponentTeam][i].pos[1];
            }
            if (GameScreen2.pieces[this.opponentTeam][i].pos[1] > minDistance) {
                minDistance = GameScreen2.pieces[this.opponentTeam][i].pos[1];
            }
        }
        // For side order 0 the target y is held between the own line and the lowest opponent y.
        // For side order 1 it is held between the highest opponent y and the own line.
        if (GameScreen2.sideOrder[this.teamId] == 0) {
            if (this.targetY < positionY) {
                this.targetY = positionY;
            } else if (this.targetY > distance) {
                this.targetY = distance;
            }
        } else if (this.targetY < minDistance) {
            this.targetY = minDistance;
        } else if (this.targetY > positionY) {
            this.targetY = positionY;
        }
    }

    // AI for the goalkeeper
    private void handleDefense() {
        // The current match-state item; its flag bits select which set piece or phase is running.
        BaseItem current = GameScreen2.current();

        // In state 256 the keeper acts only for bit 4096 on its own side's turn, standing next to
        // the ball. Otherwise the movement bit is left as it was.
        if (current.hasAllFlags(256)) {
            if (current.hasAllFlags(4096)) {
                if (GameScreen2.activeSide == this.teamId) {
                    positionForPass();
                    hasTarget = false;
                    setFlags(0x00200000, true);
                    return;
                }
            }
        } else {
            boolean keepMovement = true;
            // Bit 0x08000000 means the keeper waits to take the ball; the bit is cleared only once
            // attachTo succeeds.
            if (hasAllFlags(0x08000000)) {
                if (GameScreen2.ball.attachTo(this)) {
                    setFlags(0x08000000, false);
                }
                keepMovement = false;
            } else if (hasAllFlags(0x10000000)) {
                positionForPass();
                hasTarget = false;
            } else if (this == GameScreen2.selected) {
                chaseBall();
                current.setFlags(0x1000, false);
                keepMovement = false;
            } else if (GameScreen2.ball.isOutOfView()) {
                keepMovement = false;
            } else if (GameScreen2.selected == null || GameScreen2.selected.teamId != this.teamId) {
                tryInterceptPass();
                // Bit 0x100000 is set by the leap in tryInterceptPass; during a leap the keeper
                // does not steer.
                if (!hasAllFlags(0x100000)) {
                    // Go for the ball when it is close
                    if (GameScreen.withinSphere(
                            pos[0], pos[1], 0, GameScreen2.ball.pos[0], GameScreen2.ball.pos[1], 0, 15360)) {
                        targetX = GameScreen2.ball.pos[0];
                        targetY = GameScreen2.ball.pos[1];
                        hasTarget = false;
                    } else moveToFormation();
                    keepMovement = true;
                } else {
                    keepMovement = false;
                }
            }
            setFlags(0x00200000, keepMovement);
        }
    }

    // Kick ball towards enemy goal when close enough
    private void clearBall() {
        // The same power roll as tryInterceptPass gates every shot attempt.
        int chance = GameScreen.randomRange(0, 100);
        if (chance > teamPower[this.teamId]) return;

        // Opponent goal line: column 4 for side order 0 and column 1 for side order 1.
        int opponentLine = GameScreen2.sideOrder[this.opponentTeam] == 0
                ? GameScreen2.exitLines[GameScreen2.sideOrder[this.opponentTeam]][4]
                : GameScreen2.exitLines[GameScreen2.sideOrder[this.opponentTeam]][1];
        boolean hasBall;
        // Shoots when the special bit 0x20000000 is set, or when within 38400 of the opponent's
        // line.
        if ((hasBall = hasAllFlags(0x20000000)) || Math.abs(opponentLine - this.pos[1]) < 38400) {
            int targetX = GameScreen.randomRange(GameScreen2.exitLines[GameScreen2.sideOrder[this.opponentTeam]][0], GameScreen2.exitLines[GameScreen2.sideOrder[this.opponentTeam]][3]);
            // With the special bit the lane check is skipped (hits = -1). Otherwise any opponent
            // found on the straight path to the random goal point cancels the shot.
            int hits = hasBall ? -1 : GameScreen2.ball.findCollision(GameScreen2.pieces[this.opponentTeam],
                    0, targetX, opponentLine, 0, GameScreen2.ball.getFrameRadius(GameScreen2.ball.getFrame()), 0, 0);
            if (hits < 0) {
                scratch[0] = targetX - GameScreen2.ball.pos[0];
                scratch[1] = opponentLine - GameScreen2.ball.pos[1];
                // Random height up to exitLines[5]; the vector is then scaled to 7000 and jittered
                // before the kick.
                scratch[2] = GameScreen.randomRange(0, GameScreen2.exitLines[GameScreen2.sideOrder[this.opponentTeam]][5]);
                GameScreen.normalize3(scratch, 7000);
                applyFriction(scratch, 7000);
                applyMove(scratch);
            }
        }
    }

    // Decides whether to pass the ball to a better-placed teammate
    private void goalkeeperDistribute() {
        // Another power roll; a failed roll skips both the clearance and the pass search for this
        // tick.
        int closestDistance = GameScreen.randomRange(0, 100);
        if (closestDistance > teamPower[this.teamId]) return;

        // Lower is better, so a score above 11 while the ball sits in the own start zone counts as
        // too pressed, and chaseBall is called.
        int distance = this.evaluatePosition();
        if (distance > 11 && GameScreen.rectOverlaps(GameScreen2.ball.pos[0], GameScreen2.ball.pos[1],
                GameScreen2.ball.pos[0], GameScreen2.ball.pos[1],
                GameScreen2.startZones[GameScreen2.sideOrder[this.teamId]][0],
                GameScreen2.startZones[GameScreen2.sideOrder[this.teamId]][1],
                GameScreen2.startZones[GameScreen2.sideOrder[this.teamId]][2],
                GameScreen2.startZones[GameScreen2.sideOrder[this.teamId]][3]
        )) {
            chaseBall();
        }

        // Checks one teammate per call, rotating through the squad via passTarget.
        if (this == GameScreen2.selected && GameScreen2.focused == null && !hasAllFlags(0x20000000)) {
            // Consider the next teammate in turn
            Piece teammate = nextPlayerAfter(GameScreen2.pieces[this.teamId][this.passTarget], true);
            this.passTarget = teammate.playerIndex;
            int evaluation;
            // The teammate qualifies only if it has none of the 34701344 bits and is within 51200
            // of the ball in 3D.
            if (!(teammate.hasAnyFlag(34701344)) &&
                    GameScreen.withinSphere(
                            GameScreen2.ball.pos[0], GameScreen2.ball.pos[1], GameScreen2.ball.pos[2],
                            teammate.pos[0], teammate.pos[1], teammate.pos[2], 51200)) {
                evaluation = teammate.evaluatePosition();
                evaluation += this.scoreTarget(teammate.pos[0], teammate.pos[1]);
                // Passes only when the teammate's pressure plus the pass cost beats this piece's
                // own pressure score.
                if (evaluation < distance) {
                    moveTowardPlayer(teammate, preferShoot);
                }
            }
        }
    }

    // Finds next (or previous) available player
    public final Piece nextPlayerAfter(Piece player, boolean forward) {
        // The wrap covers indices 0..5 and skips this piece's own index, not the given player's.
        // For example, this = 2 and player = 1 going forward yields 3.
        Piece[] squad = GameScreen2.pieces[this.teamId];
        int index = player.playerIndex;
        while (true) {
            if (forward) {
                if (++index > 5) {
                    index = 0;
                }
            } else if (--index < 0) {
                index = 5;
            }
            if (index != this.playerIndex) break;
        }
        return squad[index];
    }


    // Run toward the opposing goal, sidestepping the nearest defender ahead
    private void aimAtGoal() {
        // Aims at the centre of the opponent's goal box: the midpoint of x columns 0 and 3 and of
        // y columns 1 and 4.
        this.targetX = GameScreen2.exitLines[GameScreen2.sideOrder[this.opponentTeam]][0] + GameScreen2.exitLines[GameScreen2.sideOrder[this.opponentTeam]][3] >> 1;
        this.targetY = GameScreen2.exitLines[GameScreen2.sideOrder[this.opponentTeam]][1] + GameScreen2.exitLines[GameScreen2.sideOrder[this.opponentTeam]][4] >> 1;
        this.hasTarget = false;
        int tx = this.targetX - this.pos[0];
        int ty = this.targetY - this.pos[1];
        // Without the stun bit 0x80000000, the carrier runs perpendicular to the vector toward the
        // nearest defender ahead, choosing the side by the cross-product sign.
        if (closestDefender != null && !this.hasAllFlags(0x80000000)) {
            int x = closestDefender.pos[0] - this.pos[0];
            int y = closestDefender.pos[1] - this.pos[1];
            if (GameScreen.cross2D(tx, ty, x, y) < 0) {
                tx = -y;
                ty = x;
            } else {
                tx = y;
                ty = -x;
            }
        }
        this.velocity[0] = tx;
        this.velocity[1] = ty;
        // Runs at three quarters of speed; for example, 600 gives 450.
        GameScreen.normalize2(this.velocity, this.speed * 12 >> 4);
    }

    // Main AI logic
    private void updateAI() {
        BaseItem current = GameScreen2.current();
        boolean keepMovement = false;
        // Only the team's piece nearest the ball acts directly, and only while the game is not
        // busy and no buff is active.
        if (!GameScreen2.isBusy() && this == GameScreen2.nearest[this.teamId] && !GameScreen2.hasBuff()) {
            // Each later step runs only while this piece is still GameScreen2.selected.
            if (this == GameScreen2.selected) {
                clearBall();
                if (this == GameScreen2.selected) {
                    goalkeeperDistribute();
                }
                if (this == GameScreen2.selected) {
                    aimAtGoal();
                }
            } else if (!hasAllFlags(16384)) {
                // Team type 0: lunge at the ball carrier
                if (teamIds[this.teamId] == 0) {
                    // A roll below aggression out of 2001, so aggression 50 fires on roughly 2.5
                    // percent of eligible ticks.
                    if (GameScreen2.selected != null && GameScreen2.selected.teamId != this.teamId &&
                            this.canHit(GameScreen2.ball, 10240) && GameScreen.randomRange(0, 2000) < teamAggression[this.teamId]) {
                        int normalX = GameScreen2.ball.pos[0] - this.pos[0];
                        int normalY = GameScreen2.ball.pos[1] - this.pos[1];
                        scratch[0] = normalX;
                        scratch[1] = normalY;
                        // Probes a quarter board height from the ball, in the direction from this
                        // piece to the ball.
                        GameScreen.normalize2(scratch, GameScreen2.boardHeight / 4);
                        // The dash is allowed only when that probe does not cross the own goal
                        // line, so the lunge never pushes the ball toward the own goal.
                        boolean canScore = !GameScreen.intersectSegmentAtX(
                                GameScreen2.ball.pos[1], GameScreen2.ball.pos[0], GameScreen2.ball.pos[1] + scratch[1], GameScreen2.ball.pos[0] + scratch[0],
                                GameScreen2.exitLines[GameScreen2.sideOrder[this.teamId]][GameScreen2.sideOrder[this.teamId] == 0 ? 4 : 1], GameScreen2.exitLines[GameScreen2.sideOrder[this.teamId]][0], GameScreen2.exitLines[GameScreen2.sideOrder[this.teamId]][3],
                                scratch
                        );
                        if (canScore) {
                            this.dribbleTo(normalX, normalY);
                        }
                    }
                }
                // Team type 1: pull the loose ball
                else if (teamIds[this.teamId] == 1) {
                    // Fires only when the ball is loose and the other side has the turn.
                    if (GameScreen2.selected == null && GameScreen2.activeSide != this.teamId &&
                            GameScreen.randomRange(0, 2000) < teamAggression[this.teamId]) {
                        this.startSlide();
                    }
                }
                // Team type 2: spin attack when an opponent is close
                else if (teamIds[this.teamId] == 2) {
                    if (GameScreen.randomRange(0, 750) < teamAggression[this.teamId]) {
                        // Looks for an opponent within twice the frame radius; the first one found
                        // becomes the spin's facing.
                        int hit = findHit(GameScreen2.pieces[this.opponentTeam], 0,
                                getFrameRadius(getFrame()) << 1, 0, 32768);
                        if (hit >= 0) {
                            steerToward(GameScreen2.pieces[this.opponentTeam][hit]);
                            this.startPass();
                        }
                    }
                }
                // Team type 3: fire at the opposing ball carrier
                else if (teamIds[this.teamId] == 3) {
                    // Fires only when the turret is idle (its bit 1 is clear) and the carrier is
                    // within 38400.
                    if (GameScreen2.selected != null && GameScreen2.selected.teamId != this.teamId &&
                            !tactics.hasAllFlags(1) && this.canHit(GameScreen2.selected, 38400)
                            && GameScreen.randomRange(0, 2000) < teamAggression[this.teamId]) {
                        this.steerToward(GameScreen2.selected);
                        scratch[0] = GameScreen2.selected.pos[0] - this.pos[0];
                        scratch[1] = GameScreen2.selected.pos[1] - this.pos[1];
                        scratch[2] = 0;
                        // The aim is jittered by its own length before the turret fires.
                        applyFriction(scratch, (int) GameScreen.length2D(scratch[0], scratch[1]));
                        this.requestShot(scratch[0], scratch[1]);
                    }
                } else if (teamIds[this.teamId] == 4) {
                    // Needs bit 32 clear, the other side's turn, a roll below aggression out of
                    // 301, and the ball farther than 7680.
                    if (!hasAllFlags(32) && this.teamId != GameScreen2.activeSide &&
                            GameScreen.randomRange(0, 300) < teamAggression[this.teamId] &&
                            !this.canHit(GameScreen2.ball, 7680)) {
                        int dx = this.pos[0] - GameScreen2.ball.pos[0];
                        int dy = this.pos[1] - GameScreen2.ball.pos[1];
                        // Charges when, on at least one axis, the ball is not moving toward this
                        // piece.
                        if ((dx < 0) != (GameScreen2.ball.vel[0] < 0) ||
                                (dy < 0) != (GameScreen2.ball.vel[1] < 0)) {
                            this.startTackle();
                        }
                    }
                }
                this.targetX = GameScreen2.ball.pos[0];
                this.targetY = GameScreen2.ball.pos[1];
                this.hasTarget = false;
                keepMovement = true;
            }
        } else if (hasAllFlags(0x08000000)) {
            if (this == GameScreen2.selected) {
                if (current.hasAnyFlag(0x4c00)) {
                    Piece target = this.findBestOpponent(true);
                    // Rescores the winner so preferShoot matches this pass.
                    this.scoreTarget(target.pos[0], target.pos[1]);
                    moveTowardPlayer(target, preferShoot);
                }
            } else {
                this.positionForPass();
                if (this.isFree()) {
                    GameScreen2.ball.attachTo(this);
                } else {
                    this.hasTarget = false;
                    keepMovement = true;
                }
            }
        } else if (hasAllFlags(0x10000000)) {
            this.positionForPass();
            this.hasTarget = false;
            keepMovement = true;
        } else {
            this.chooseTarget();
            keepMovement = true;
        }
        setFlags(0x00200000, keepMovement);
    }

    // Computes normalized velocity in straight line
    private void steerTowards(int fx, int fy, int fz, boolean stopOnTouch) {
        // The velocity field becomes the full offset to the target, scaled to speed below.
        this.velocity[0] = fx - this.pos[0];
        this.velocity[1] = fy - this.pos[1];
        this.velocity[2] = fz - this.pos[2];
        // An axis is zeroed when the current vel on that axis already points the same way and
        // exceeds the remaining distance, so the piece coasts in. For example, 300 left at vel 500
        // gives 0.
        if (stopOnTouch) {
            for (int i = 0; i < 3; ++i) {
                if (this.velocity[i] < 0) {
                    if (this.vel[i] < this.velocity[i]) {
                        this.velocity[i] = 0;
                    }
                } else if (this.vel[i] > this.velocity[i]) {
                    this.velocity[i] = 0;
                }
            }
        }
        // A zero offset is not normalized.
        if (this.velocity[0] != 0 || this.velocity[1] != 0 || this.velocity[2] != 0) {
            GameScreen.normalize3(this.velocity, this.speed);
        }
    }

    // Stops a player as approaching his position
    private void settleAtTarget() {
        if (!hasAllFlags(0x00200000)) return;

        if (this.hasTarget) {
            // Once within 1024 of the waypoint, it switches to the final target.
            if (GameScreen.withinSphere(this.pos[0], this.pos[1], 0, this.pathX, this.pathY, 0, 1024)) {
                this.hasTarget = false;
            }
        } else {
            if (GameScreen.withinSphere(this.pos[0], this.pos[1], 0, this.targetX, this.targetY, 0, 1024)) {
                // On arrival, clears both movement bits and steering; each axis moving slower than
                // preset[6] (50 in world 3, 150 elsewhere) snaps exactly onto the target.
                setFlags(0x00600000, false);
                this.velocity[0] = 0;
                this.velocity[1] = 0;
                this.velocity[2] = 0;
                if (Math.abs(this.vel[0]) < this.presetTable[GameScreen2.worldIndex][6]) {
                    this.vel[0] = 0;
                    this.pos[0] = this.targetX;
                }
                if (Math.abs(this.vel[1]) < this.presetTable[GameScreen2.worldIndex][6]) {
                    this.vel[1] = 0;
                    this.pos[1] = this.targetY;
                }
            }
        }
        // Checked again because arrival has just cleared the bit, and a stopped piece must not
        // steer.
        if (!hasAllFlags(0x00200000)) return;
        if (this.hasTarget) {
            // Waypoints are steered to without stopOnTouch, so the piece runs through them at full
            // speed.
            steerTowards(this.pathX, this.pathY, 0, false);
        } else {
            steerTowards(this.targetX, this.targetY, 0, true);
        }
    }

    // Handles controls
    private void handleHumanInput() {
        BaseItem current = GameScreen2.current();
        int directions = 0;
        int keys = 0;
        // State bit 131072 ignores all keys for this tick.
        if (!(current.hasAllFlags(131072))) {
            directions = GameScreen.getKeysDown();
            keys = GameScreen.getKeysPressed();
        }
        byte direction = GameScreen.directionFromFlags(directions);
        // Aiming mode: key bits 0x0024 cycle the aimed teammate, 0x0020 choosing forward. Fire
        // (0x0200) passes to it; otherwise it is marked with icon 8.
        if (GameScreen2.aimPoint != null) {
            if ((keys & 0x0024) != 0)
                GameScreen2.aimPoint = this.nextPlayerAfter(GameScreen2.aimPoint, (keys & 0x0020) != 0);
            if ((keys & 0x0200) != 0) {
                this.scoreTarget(GameScreen2.aimPoint.pos[0], GameScreen2.aimPoint.pos[1]);
                moveTowardPlayer(GameScreen2.aimPoint, preferShoot);
                GameScreen2.aimPoint = null;
            } else {
                nextTarget = GameScreen2.aimPoint.playerIndex;
                GameScreen2.actionIcon = 8;
            }
            // While still aiming, the piece only turns to face the aimed teammate and does not
            // run.
            if (GameScreen2.aimPoint != null) {
                steerToward(GameScreen2.aimPoint);
                return;
            }
        } else {
            // The keeper holding the ball enters aiming mode, starting at its nearest teammate.
            if (this == GameScreen2.selected && hasAllFlags(67108864)) {
                GameScreen2.aimPoint = findNearestPlayer();
                return;
            }
            // Change running direction
            if (direction >= 0) {
                facing = direction;
                this.velocity[0] = GameScreen.directionVectors[direction][0];
                this.velocity[1] = GameScreen.directionVectors[direction][1];

                // Scales the direction vector from a base of 100 to the run speed; pieces other
                // than the carrier get 1.2 times speed, so 600 becomes 720.
                GameScreen.scale2(this.velocity, 100, this == GameScreen2.selected ? this.speed : this.speed * 12 / 10);
            }
            int goalX = 0;
            int goalY = 0;
            if (GameScreen2.selected == this) {
                // With the special bit, any pass target is dropped and icon 7 is shown.
                if (this.hasAllFlags(0x20000000)) {
                    GameScreen2.actionIcon = 7;
                    nextTarget = -1;
                    targetHold = 0;
                } else {
                    Piece closest = null;
                    long bestDistance = Long.MAX_VALUE;
                    int ballRadius = GameScreen2.ball.getFrameRadius(1);
                    // The probe direction is the facing when standing and the velocity when
                    // moving; its end point is 51200 ahead of the ball.
                    if (this.vel[0] == 0 && this.vel[1] == 0) {
                        scratch[0] = GameScreen.directionVectors[facing][0];
                        scratch[1] = GameScreen.directionVectors[facing][1];
                        GameScreen.scale2(scratch, 100, 51200);
                    } else {
                        scratch[0] = this.vel[0];
                        scratch[1] = this.vel[1];
                        GameScreen.normalize2(scratch, 51200);
                    }
                    scratch[2] = 0;
                    int mx = GameScreen2.ball.pos[0] + scratch[0];
                    int my = GameScreen2.ball.pos[1] + scratch[1];
                    int findCollision = -1;
                    do {
                        // Each call resumes after the previous hit; continue jumps to the loop
                        // test, so a negative result ends the scan and the piece's own index is
                        // skipped.
                        if ((findCollision = GameScreen2.ball.findCollision(GameScreen2.pieces[this.teamId], findCollision + 1, mx, my, GameScreen2.ball.pos[2], ballRadius, 0, 32768)) < 0 || findCollision == this.playerIndex) continue;
                        long dx = GameScreen2.pieces[this.teamId][findCollision].pos[0] - GameScreen2.ball.pos[0];
                        long dy = GameScreen2.pieces[this.teamId][findCollision].pos[1] - GameScreen2.ball.pos[1];
                        long distance = dx * dx + dy * dy;
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            closest = GameScreen2.pieces[this.teamId][findCollision];
                        }
                    } while (findCollision >= 0);
                    // A teammate on the probe is held as the target for 10 ticks. When there is
                    // none and the facing points toward the opponent's goal, the probe is tested
                    // against that goal line instead.
                    if (closest != null) {
                        nextTarget = closest.playerIndex;
                        targetHold = 10;
                    } else if (GameScreen2.sideOrder[this.teamId] == 0 && GameScreen.directionVectors[facing][1] > 0 || GameScreen2.sideOrder[this.teamId] == 1 && GameScreen.directionVectors[facing][1] < 0) {
                        int goalLine = GameScreen2.sideOrder[this.opponentTeam] == 0 ? GameScreen2.exitLines[GameScreen2.sideOrder[this.opponentTeam]][4] : GameScreen2.exitLines[GameScreen2.sideOrder[this.opponentTeam]][1];
                        // Arguments go y before x, so the crossing point comes back swapped:
                        // scratch[1] is x and scratch[0] is y.
                        if (GameScreen.intersectSegmentAtX(GameScreen2.ball.pos[1], GameScreen2.ball.pos[0], my, mx, goalLine, GameScreen2.exitLines[GameScreen2.sideOrder[this.opponentTeam]][0], GameScreen2.exitLines[GameScreen2.sideOrder[this.opponentTeam]][3], scratch)) {
                            nextTarget = 6;
                            targetHold = 1;
                            goalX = scratch[1];
                            goalY = scratch[0];
                        }
                    }
                    // The hold drops by one each tick it is not renewed, including the tick it was
                    // set. A teammate (hold 10) therefore clears ten ticks after the last
                    // sighting, and the goal (hold 1) on the next tick.
                    if (nextTarget == this.playerIndex) {
                        nextTarget = -1;
                        targetHold = 0;
                    } else if (targetHold >= 0 && --targetHold < 0) {
                        nextTarget = -1;
                    }
                    // Icons: 10 none, 8 teammate, 9 goal.
                    if (nextTarget < 0) {
                        GameScreen2.actionIcon = 10;
                    } else if (nextTarget <= 5) {
                        GameScreen2.actionIcon = 8;
                    } else {
                        GameScreen2.actionIcon = 9;
                    }
                }
            } else {
                // Non-carriers show the icon for their team type's special: type plus 2.
                GameScreen2.actionIcon = (byte) (teamIds[this.teamId] + 2);
            }
            if ((keys & 0x0200) != 0) {
                if (GameScreen2.selected == this) {
                    // With no target, the carrier kicks ahead with passBall. A goal target shoots
                    // at the crossing point with a random height, scaled to 7000 and jittered.
                    if (nextTarget < 0) {
                        passBall();
                    } else {
                        if (nextTarget > 5) {
                            scratch[0] = goalX - GameScreen2.ball.pos[0];
                            scratch[1] = goalY - GameScreen2.ball.pos[1];
                            scratch[2] = GameScreen.randomRange(0, GameScreen2.exitLines[GameScreen2.sideOrder[this.opponentTeam]][5]) - GameScreen2.ball.pos[2];
                            GameScreen.normalize3(scratch, 7000);
                            applyFriction(scratch, 7000);
                            this.applyMove(scratch);
                            return;
                        }
                        Piece target = GameScreen2.pieces[this.teamId][nextTarget];
                        this.scoreTarget(target.pos[0], target.pos[1]);
                        moveTowardPlayer(target, preferShoot);
                    }
                } else if (!(hasAllFlags(67108864))) {
                    if (teamIds[this.teamId] == 0) {
                        if (this.vel[0] == 0 && this.vel[1] == 0) {
                            this.dribbleTo(GameScreen.directionVectors[facing][0],
                                    GameScreen.directionVectors[facing][1]);
                        } else {
                            this.dribbleTo(this.vel[0], this.vel[1]);
                        }
                    } else if (teamIds[this.teamId] == 1) {
                        startSlide();
                    } else if (teamIds[this.teamId] == 2) {
                        this.startPass();
                    } else if (teamIds[this.teamId] == 3) {
                        requestShot(GameScreen.directionVectors[facing][0],
                                GameScreen.directionVectors[facing][1]);
                    } else if (teamIds[this.teamId] == 4) {
                        this.startTackle();
                    }
                }
            }
        }
    }

    // Keeps the ball in front of the piece carrying it
    private void updateGoalkeeper() {
        // Only the carrier moves the ball, placing it ahead along the velocity, or along the
        // facing when the piece has not moved since the last tick.
        if (this == GameScreen2.selected) {
            if (this.prevPos[0] == this.pos[0] && this.prevPos[1] == this.pos[1] &&
                    this.prevPos[2] == this.pos[2]) {
                scratch[0] = GameScreen.directionVectors[facing][0];
                scratch[1] = GameScreen.directionVectors[facing][1];
            } else {
                scratch[0] = this.vel[0];
                scratch[1] = this.vel[1];
            }
            int ballRadius = GameScreen2.ball.getFrameRadius(GameScreen2.ball.getFrame());
            int radius = this.getFrameRadius(this.getFrame());
            // In the first case the ball sits one ball radius ahead and two radii up; otherwise it
            // rests at ground level, touching, one body radius plus one ball radius ahead.
            if (hasFlagsExcept(0x04000000, 0x00100000)) {
                scratch[2] = ballRadius << 1;
                GameScreen.normalize2(scratch, ballRadius);
            } else {
                scratch[2] = 0;
                GameScreen.normalize2(scratch, radius + ballRadius);
            }

            GameScreen2.ball.pos[0] = this.pos[0] + scratch[0];
            GameScreen2.ball.pos[1] = this.pos[1] + scratch[1];
            GameScreen2.ball.pos[2] = this.pos[2] + scratch[2];
        }
    }

    // Executes movement logic
    private void updateMovement() {
        BaseItem current = GameScreen2.current();
        int radius = this.getFrameRadius(this.getFrame());
        int hits;
        // The carrier drags the ball; a dashing piece (0x00010000) knocks the first opponent
        // within its radius down for 50 ticks, with half its velocity.
        if (this == GameScreen2.selected) {
            updateGoalkeeper();
        } else if (hasAllFlags(0x00010000) &&
                (hits = findHit(GameScreen2.pieces[this.opponentTeam], 0, radius, 0, 98304)) >= 0) {
            GameScreen2.pieces[this.opponentTeam][hits].tryKick(50, this.vel[0] >> 1, this.vel[1] >> 1, 0);
        }
        // Wall and obstacle handling is skipped in state 256.
        if (!(current.hasAllFlags(256))) {
            // Bit 0x2000 is set when checkCollisions reports a hit and stays set until nothing in
            // GameScreen2.chain is within 1280.
            if (hasAllFlags(0x00002000)) {
                if ((hits = findHit(GameScreen2.chain, 0, 1280, 0, 0)) < 0) {
                    setFlags(0x00002000, false);
                }
            } else if (this.checkCollisions(radius)) {
                setFlags(0x00002000, true);
            }
            // hits is 1 when the custom layout is hit, or when a non-keeper outside the view hits
            // an obstacle line.
            hits = 0 | ((findNearestHit(GameScreen2.customLayout, scratch) >= 0 ? 1 : 0)
                    | (isOutOfView() && !(hasAllFlags(67108864)) ?
                    (findNearestHit(GameScreen2.obstacleLines, scratch) >= 0 ? 1 : 0) : 0));

            if (hasAllFlags(67108864)) {
                // Make goalkeeper not go off his zone
                int prevX = this.prevPos[0];
                int prevY = this.prevPos[1];
                // If the last step carried the keeper out of its start zone, it is pushed back to
                // its previous position.
                if (GameScreen.rectOverlaps(prevX, prevY, prevX, prevY,
                        GameScreen2.startZones[GameScreen2.sideOrder[this.teamId]][0],
                        GameScreen2.startZones[GameScreen2.sideOrder[this.teamId]][1],
                        GameScreen2.startZones[GameScreen2.sideOrder[this.teamId]][2],
                        GameScreen2.startZones[GameScreen2.sideOrder[this.teamId]][3])
                        && !(GameScreen.rectOverlaps(this.pos[0], this.pos[1], this.pos[0], this.pos[1],
                        GameScreen2.startZones[GameScreen2.sideOrder[this.teamId]][0],
                        GameScreen2.startZones[GameScreen2.sideOrder[this.teamId]][1],
                        GameScreen2.startZones[GameScreen2.sideOrder[this.teamId]][2],
                        GameScreen2.startZones[GameScreen2.sideOrder[this.teamId]][3]))) {
                    this.pos[0] = prevX;
                    this.pos[1] = prevY;
                }
            } else if (hits != 0) {
                // A type 4 piece not under human control charges on contact, or ends a running
                // charge, since startTackle zeroes cooldown when the charge bit is already set.
                if (teamIds[this.teamId] == 4 && this != GameScreen2.target) {
                    startTackle();
                }
            }
        }
    }

    // Game tick
    public final void update() {
        // Order matters: timers, charge, speed, control, steering, physics, animation, collisions,
        // and finally prevPos. That last step lets the next tick measure this tick's movement.
        super.update();
        int radius = this.getFrameRadius(this.getFrame());
        this.velocity[0] = 0;
        this.velocity[1] = 0;
        this.velocity[2] = 0;
        if (this.shotTimer > 0 && --this.shotTimer == 0) {
            setFlags(34652288, false);
        }
        if (this.stunTimer > 0 && --this.stunTimer == 0) {
            setFlags(-1073741824, false); // Clear foul + sprint flags
        }
        if (this.cooldown > 0 && --this.cooldown == 0) {
            setFlags(0x000d0000, false); // Clear dribble + slide + pass flags
        }
        // During a charge the piece rises toward four frame radii, gaining (4r - z)/20 per tick,
        // while cooldown lasts, the other side holds no ball, and the ball is out of reach. It
        // then sinks by z/20 per tick and lands once below one frame radius, which clears the
        // charge.
        if (this.hasAllFlags(0x00020000)) {
            if (this.cooldown > 0 && (GameScreen2.selected == null ||
                    GameScreen2.selected.teamId != this.teamId) &&
                    !GameScreen.withinSphere(this.pos[0], this.pos[1], 0, GameScreen2.ball.pos[0],
                            GameScreen2.ball.pos[1], 0, radius + GameScreen2.ball.getFrameRadius(GameScreen2.ball.getFrame()) << 1)) {
                this.vel[2] += (radius * 4 - this.pos[2]) / 20;
            } else if (this.pos[2] < radius) {
                this.setFlags(0x00020040, false);
            } else {
                this.vel[2] -= this.pos[2] / 20;
            }
        }
        // Sprint (0x40000000) gives 720 scaled by preset[7]: 720 normally, 281 in world 3. During
        // a charge, speed keeps the 300 set by startTackle.
        if (!hasAllFlags(0x00020000)) {
            if (hasAllFlags(0x40000000)) {
                this.speed = 720 * this.presetTable[GameScreen2.worldIndex][7] >> 8;
            } else {
                this.speed = this.speedFactors[this.teamId] * this.presetTable[GameScreen2.worldIndex][7] >> 8;
            }
        }
        if (canMove()) {
            // Human input drives GameScreen2.target; other pieces need bit 0x4000 clear, and bit
            // 0x00400000 alone keeps them steering toward their last target.
            if (this == GameScreen2.target) {
                handleHumanInput();
            } else if (!hasAllFlags(0x4000)) {
                if (hasAllFlags(0x00400000)) {
                    setFlags(0x00200000, true);
                } else if (hasAllFlags(67108864)) {
                    handleDefense();
                } else {
                    updateAI();
                }
                this.settleAtTarget();
            }
        } else if (this.hasAllFlags(0x00040000)) {
            // Face the ball and pull it closer while it is loose
            this.steerToward(GameScreen2.ball);

            // Pulls the loose ball 500 per tick toward the piece along the 3D line between them.
            if (GameScreen2.canPlay() && GameScreen2.selected == null) {
                scratch[0] = this.pos[0] - GameScreen2.ball.pos[0];
                scratch[1] = this.pos[1] - GameScreen2.ball.pos[1];
                scratch[2] = this.pos[2] - GameScreen2.ball.pos[2];
                GameScreen.normalize3(scratch, 500);
                GameScreen2.ball.vel[0] += scratch[0];
                GameScreen2.ball.vel[1] += scratch[1];
                GameScreen2.ball.vel[2] += scratch[2];
            }
        } else if (this.hasAllFlags(0x00080000)) {
            // The spin turns one facing per tick, so a full circle takes eight ticks, the cooldown
            // startPass sets.
            byte i = (byte) (this.facing + 1);
            if (i > 7) i = 0;
            setFacing(i);

            scratch[0] = GameScreen.directionVectors[this.facing][0];
            scratch[1] = GameScreen.directionVectors[this.facing][1];
            int spinReach = radius << 1;
            GameScreen.scale2(scratch, 100, spinReach);
            scratch[0] += this.pos[0];
            scratch[1] += this.pos[1];

            // Record trail points of the spin and hit opponents in reach
            trailPoints[this.playerIndex][this.facing << 1] = GameScreen.fixedToViewX(scratch[0]);
            trailPoints[this.playerIndex][(this.facing << 1) + 1] = GameScreen.fixedToViewY(scratch[1]);
            int index = 0;
            while (index < GameScreen2.pieces[this.opponentTeam].length) {
                Piece candidate = GameScreen2.pieces[this.opponentTeam][index];
                // Opponents within the spin reach of that point are knocked down for 150 ticks.
                if (candidate.hasFlagsExcept(0, 32768) &&
                        GameScreen.withinSphere(scratch[0], scratch[1], 0,
                                candidate.pos[0], candidate.pos[1], candidate.pos[2], spinReach))
                    candidate.tryKick(150, 0, 0, 0);
                ++index;
            }
        }
        this.vel[0] += this.velocity[0];
        this.vel[1] += this.velocity[1];
        this.vel[2] += this.velocity[2];
        this.updatePhysics();
        // Restarts the run animation at a random frame once none of the 0x001f8020 action bits
        // remain.
        if (!(this.isAnim(1)) && !(hasAnyFlag(0x001f8020))) {
            this.setAnim(1, true, false);
            this.frameIndex = (byte) GameScreen.randomRange(1, this.getFrameCount());
        }
        if (this.isAnim(1)) {
            // A standing piece shows frame 4 and, unless human controlled, turns toward the ball.
            if (this.prevPos[0] == this.pos[0] && this.prevPos[1] == this.pos[1]) {
                this.frameDelay = 0;
                this.frameIndex = 4;
                if (this != GameScreen2.target) {
                    this.steerToward(GameScreen2.ball);
                }
            } else {
                int dx = this.pos[0] - this.prevPos[0];
                int dy = this.pos[1] - this.prevPos[1];
                this.setFacing(GameScreen.directionFromVector(dx, dy));

                long moved;
                // The squared step picks the frame delay: under 55296 gives 1024, under 262144
                // gives 512, else 256. For example, 300 on each axis gives 180000 and so 512.
                // Steps under 256 also show the standing frame.
                if ((moved = dx * dx + dy * dy) < 256) {
                    this.frameDelay = 0;
                    this.frameIndex = 4;
                }
                if (moved < 55296) {
                    this.frameDelay = 1024;
                } else if (moved < 262144) {
                    this.frameDelay = 512;
                } else {
                    this.frameDelay = 256;
                }
            }
        } else if (teamIds[this.teamId] == 4 && this.isAnim(3) || hasAllFlags(67108864) && this.isAnim(3)) {
            this.setFacing(GameScreen.directionFromVector(this.pos[0] - this.prevPos[0], this.pos[1] - this.prevPos[1]));
        }
        // An unmoved keeper still repositions the ball it holds; a moved piece runs the full
        // collision pass.
        if (this.pos[0] == this.prevPos[0] && this.pos[1] == this.prevPos[1] && this.pos[2] == this.prevPos[2]) {
            if (hasAllFlags(67108864)) {
                updateGoalkeeper();
            }
        } else {
            updateMovement();
        }
        this.prevPos[0] = this.pos[0];
        this.prevPos[1] = this.pos[1];
        this.prevPos[2] = this.pos[2];
    }

    // Scores how pressed the piece is by opponents; lower is better
    private int evaluatePosition() {
        // Scores are summed; for example, one opponent within 0x1e00 and ahead adds 15, half a
        // board height from goal adds 10, and standing in the own zone adds 10, giving 35.
        int evaluatedPos = 0;
        boolean isSelected = this == GameScreen2.selected;
        if (isSelected) {
            // The shared counters are reset only when scoring the carrier, so they always describe
            // the ball carrier. nearbyOpponents holds up to six opponents.
            carrierCount = 0;
            nearbyCount = 0;
            candidateCount = 0;
            closestDefender = null;
        }

        int minDistance = Integer.MAX_VALUE;
        int goalX = (GameScreen2.exitLines[GameScreen2.sideOrder[this.opponentTeam]][0] + GameScreen2.exitLines[GameScreen2.sideOrder[this.opponentTeam]][3]) >> 1;
        int goalY = (GameScreen2.exitLines[GameScreen2.sideOrder[this.opponentTeam]][1] + GameScreen2.exitLines[GameScreen2.sideOrder[this.opponentTeam]][4]) >> 1;
        int dirX = goalX - this.pos[0];
        int dirY = goalY - this.pos[1];
        for (int i = 0; i < GameScreen2.pieces[this.opponentTeam].length; ++i) {
            Piece candidate = GameScreen2.pieces[this.opponentTeam][i];
            if (GameScreen.withinSphere(this.pos[0], this.pos[1], this.pos[2],
                    candidate.pos[0], candidate.pos[1], candidate.pos[2], 0x3c00)) {
                evaluatedPos += 5;
                if (isSelected) {
                    nearbyOpponents[carrierCount] = candidate;
                    ++carrierCount;
                }
                if (GameScreen.withinSphere(this.pos[0], this.pos[1], this.pos[2], candidate.pos[0], candidate.pos[1], candidate.pos[2], 0x1e00)) {
                    evaluatedPos += 5;
                    if (isSelected) {
                        ++nearbyCount;
                    }
                }
                int dx = candidate.pos[0] - this.pos[0];
                int dy = candidate.pos[1] - this.pos[1];
                // An opponent counts as ahead when its offset has a positive dot product with the
                // direction to goal.
                if (GameScreen.dot2D(dx, dy, dirX, dirY) > 0) {
                    evaluatedPos += 5;
                    if (isSelected) {
                        ++candidateCount;
                        int dist2;
                        if ((dist2 = dx * dx + dy * dy) < minDistance) {
                            minDistance = dist2;
                            closestDefender = candidate;
                        }
                    }
                }
            }
        }
        int distanceToGoal = (int) GameScreen.length3D(dirX, dirY, 0);
        // The goal distance adds 20 points per board height.
        evaluatedPos += distanceToGoal * 20 / GameScreen2.boardHeight;

        // Any of the top three flag bits (foul, sprint, special) lowers the score by 10.
        if (this.hasAnyFlag(0xe0000000)) {
            evaluatedPos -= 10;
        }

        // Pressure rises by 10 in the own start zone and falls by 5 in the opponent's.
        int zone = GameScreen.findOverlap(this.pos[0], this.pos[1], this.pos[0], this.pos[1], GameScreen2.startZones, 0);
        if (zone == GameScreen2.sideOrder[this.teamId]) {
            evaluatedPos += 10;
        } else if (zone == GameScreen2.sideOrder[this.opponentTeam]) {
            evaluatedPos -= 5;
        }
        return evaluatedPos;
    }

    // Scores a pass to the given point; also decides whether to loft it
    private int scoreTarget(int tx, int ty) {
        // Base cost 5; an opponent on the ball's path to the point adds 10 and asks for a lofted
        // pass.
        int evaluatedPos = 5;
        preferShoot = false;

        if (GameScreen2.ball.findCollision(GameScreen2.pieces[this.opponentTeam], 0,
                tx, ty, 0,
                GameScreen2.ball.getFrameRadius(GameScreen2.ball.getFrame()), 0, 0) >= 0) {
            evaluatedPos += 10;
            preferShoot = true;
        }
        // The distance from the ball costs 20 points per board height; at 8 or more, that is at
        // least 40 percent of the board height, the pass is lofted too. For example, half the
        // board gives 10, lofting.
        int distanceToGoal = (int) GameScreen.length3D(tx - GameScreen2.ball.pos[0], ty - GameScreen2.ball.pos[1], 0) * 20 / GameScreen2.boardHeight;
        if (distanceToGoal > 7) {
            preferShoot = true;
        }
        evaluatedPos += distanceToGoal;
        return evaluatedPos;
    }

    // Passes the ball to the given piece, lofted when requested
    public final void moveTowardPlayer(Piece target, boolean prefersShoot) {
        // Marks the receiver as the hovered piece.
        GameScreen2.hovered = target;

        scratch[0] = target.pos[0] - this.pos[0];
        scratch[1] = target.pos[1] - this.pos[1];
        scratch[2] = 0;
        // Kick speed is 20 times the distance, clamped to 3000..7000; for example, a distance of
        // 200 gives 4000.
        GameScreen.multiply3(scratch, 20);
        int passSpeed = (int) GameScreen.length3D(scratch[0], scratch[1], scratch[2]);
        if (passSpeed < 3000) {
            GameScreen.scale3(scratch, passSpeed, 3000);
            passSpeed = 3000;
        } else if (passSpeed > 7000) {
            GameScreen.scale3(scratch, passSpeed, 7000);
            passSpeed = 7000;
        }
        // A lofted pass sets its vertical part equal to the horizontal speed, then the whole
        // vector goes through multiply3 with 181. A ground pass lifts only speed/16.
        if (prefersShoot) {
            scratch[2] = passSpeed;
            GameScreen.multiply3(scratch, 181);
        } else {
            scratch[2] = passSpeed >> 4;
        }
        applyFriction(scratch, passSpeed);
        applyMove(scratch);
        // After passing, the human-controlled piece gives up control.
        if (this == GameScreen2.target) {
            GameScreen2.target = null;
        }
    }

    // Adds random inaccuracy, less for teams with a higher value
    public final void applyFriction(int[] vec, long magnitude) {
        // Each component moves by magnitude·r/1024, with r drawn from ±spread. For example, 7000
        // with spread 30 shifts an axis by up to 205.
        int spread = 100 - teamSpeed[this.teamId];
        if (spread > 0) {
            vec[0] = (int) (vec[0] + (magnitude * GameScreen.randomRange(-spread, spread) >> 10));
            vec[1] = (int) (vec[1] + (magnitude * GameScreen.randomRange(-spread, spread) >> 10));
            vec[2] = (int) (vec[2] + (magnitude * GameScreen.randomRange(-spread, spread) >> 10));
        }
    }

    // Kicks the ball ahead along the current heading
    public final void passBall() {
        // Kicks 3500 ahead along the velocity, or along the facing when standing still, with a
        // fixed 2800 lift and no jitter.
        if (this.vel[0] == 0 && this.vel[1] == 0) {
            scratch[0] = GameScreen.directionVectors[this.facing][0];
            scratch[1] = GameScreen.directionVectors[this.facing][1];
            GameScreen.scale2(scratch, 100, 3500);
        } else {
            scratch[0] = this.vel[0];
            scratch[1] = this.vel[1];
            GameScreen.normalize2(scratch, 3500);
        }
        scratch[2] = 2800;

        applyMove(scratch);
    }

    // Ball kick implementation
    public final void applyMove(int[] vec) {
        // Only the carrier can kick; otherwise the call does nothing.
        if (this == GameScreen2.selected) {
            BaseItem current = GameScreen2.current();
            // A special kick is always flat at 7000, sets state bit 0x08000000, and plays sound 1
            // with a vibration.
            if (this.hasAllFlags(0x20000000)) {
                scratch[0] = vec[0];
                scratch[1] = vec[1];
                GameScreen.normalize2(scratch, 7000);
                current.setFlags(0x08000000, true);
                GameScreen2.ball.launch(scratch[0], scratch[1], 0);
                GameScreen2.queueSound(1);
                GameScreen.startVibrate(10);
            } else {
                GameScreen2.ball.launch(vec[0], vec[1], vec[2]);
                GameScreen2.queueSound(9);
            }
            // Clears state bits 0x5c00 and, through 0x38000000, this piece's special bit, so
            // triggerSpecial lasts one kick. shotTimer 10 then clears the 0x02000000 bit set here.
            current.setFlags(0x00005c00, false);
            this.shotTimer = 10;
            this.setAndClearFlags(0x02000000, 0x38000000);
        }
    }

    // Start dribbling to a given direction
    private void dribbleTo(int dx, int dy) {
        // The guard stops a running dash from restarting; the dash lasts 10 ticks of cooldown at
        // speed 3000 and gives up human control.
        if (!hasAllFlags(0x00010000)) {
            setFlags(0x00010000, true);
            this.cooldown = 10;
            this.setAnim(3, false, false);
            this.vel[0] = dx;
            this.vel[1] = dy;
            this.vel[2] = 0;
            GameScreen.normalize3(this.vel, 3000);
            this.clearReferences();
        }
    }

    // Starts the spin attack that leaves a trail
    private void startPass() {
        if (!hasAllFlags(0x00080000)) {
            setFlags(0x00080000, true);
            this.cooldown = 8;
            // Starts two facings back, wrapping below zero; for example, facing 1 becomes 7.
            byte f = (byte) (this.facing - 2);
            if (f < 0) f += 8;
            this.setFacing(f);
            this.setAnim(3, false, false);
            for (int i = 0; i < trailPoints[this.playerIndex].length; ++i) {
                // Marking every point unrecorded makes draw stop at facings the spin has not yet
                // reached.
                trailPoints[this.playerIndex][i] = Integer.MIN_VALUE;
            }
            this.clearReferences();
            if (this.isVisible()) {
                // Sound slot 11 or 12 holds the side's team block loaded by loadTeams.
                GameScreen2.queueSound(11 + this.teamId);
            }
        }
    }

    // Starts pulling the loose ball
    private void startSlide() {
        if (!hasAllFlags(0x00040000)) {
            setFlags(0x00040000, true);
            // The pull lasts aggression/5 ticks with a minimum of 2; for example, 40 gives 8.
            this.cooldown = (short) (this.teamAggression[this.teamId] * 10 / 50);
            if (this.cooldown < 2) {
                this.cooldown = 2;
            }
            this.setAnim(3, false, false);
            this.clearReferences();
            if (this.isVisible()) GameScreen2.queueSound(11 + this.teamId);
        }
    }

    // Apply shot using a tactics vehicle
    private void requestShot(int dx, int dy) {
        // Fires only when a turret exists and its bit 1 is clear; this piece stops steering while
        // it fires.
        if (tactics != null && !tactics.hasAllFlags(1)) {
            this.setAnim(3, false, false);
            this.velocity[0] = 0;
            this.velocity[1] = 0;
            this.velocity[2] = 0;
            this.tactics.launch(this, dx, dy);
        }
    }

    // Boosted charge of team type 4
    private void startTackle() {
        if (hasAllFlags(0x00020000)) {
            // Repeating the call ends the rise phase: with cooldown 0, update starts sinking the
            // piece.
            this.cooldown = 0;
        } else {
            setFlags(0x00020060, true);
            // The rise lasts as many ticks as the aggression value, at a fixed speed of 300.
            this.cooldown = (short) (this.teamAggression[this.teamId] * 50 / 50);
            if (this.cooldown < 2)
                this.cooldown = 5;
            this.setAnim(3, false, false);
            this.speed = 300;
            if (this.isVisible()) GameScreen2.queueSound(11 + this.teamId);
        }
    }

    // Knocks the piece down unless it is stunned
    public final boolean tryKick(int stunDuration, int vx, int vy, int vz) {
        // A piece with bit 0x80000000 (set by triggerFoul) cannot be knocked down, and the call
        // returns false.
        if (!hasAllFlags(0x80000000)) {
            this.cooldown = 0;
            // Ends only the first active special, checked in the order charge, spin, pull, dash;
            // ending a charge also restores the normal speed.
            if (hasAllFlags(0x00020000)) {
                setFlags(0x00020040, false);
                this.speed = speedFactors[this.teamId] * this.presetTable[GameScreen2.worldIndex][7] >> 8;
            } else if (hasAllFlags(0x00080000)) {
                setFlags(0x00080000, false);
            } else if (hasAllFlags(0x00040000)) {
                setFlags(0x00040000, false);
            } else if (hasAllFlags(0x00010000)) {
                setFlags(0x00010000, false);
            }

            this.releaseBall();

            // The knockdown lasts stunDuration ticks, until shotTimer expiry clears its flag
            // group; the impulse is added to vel and sets the facing.
            setFlags(0x02008020, true);
            this.shotTimer = (short) stunDuration;
            this.setAnim(2, false, false);
            this.clearReferences();
            this.vel[0] = this.vel[0] + vx;
            this.vel[1] = this.vel[1] + vy;
            this.vel[2] = this.vel[2] + vz;
            if (vx != 0 || vy != 0) {
                this.setFacing(GameScreen.directionFromVector(vx, vy));
            }
            if (this.isVisible()) {
                GameScreen2.queueSound(8);
            }
            return true;
        }
        return false;
    }

    // Lets go of the ball, handing it the piece's velocity
    public final void releaseBall() {
        // Only the carrier lets go: the ball takes its velocity, and it cannot take the ball back
        // for 20 ticks.
        if (GameScreen2.selected == this) {
            this.shotTimer = 20;
            this.setFlags(0x02000000, true);
            GameScreen2.ball.vel[0] = this.vel[0];
            GameScreen2.ball.vel[1] = this.vel[1];
            GameScreen2.ball.vel[2] = this.vel[2];
            GameScreen2.selected = null;
        }
    }

    // Makes the player face a given direction
    public final void setFacing(byte facing) {
        if (facing < 0) return;
        this.facing = facing;
        // The facing's blob entry is moved one step toward zero to get the frame offset; for
        // example, 3 gives 2 and -3 gives -2.
        this.frameOffset = super.spriteSet.blobs[0][this.facing];
        if (this.frameOffset < 0) {
            ++this.frameOffset;
        } else {
            --this.frameOffset;
        }
    }

    // Decides where the player should go at the moment
    public final void chooseTarget() {
        BaseItem current = GameScreen2.current();
        int tableRow;
        // During states 0x00418000, pieces walk to fixed spots: a kick-off line for 0x8000,
        // otherwise the computeKick spot.
        if ((current.hasAnyFlag(0x00418000))) {
            if (current.hasAllFlags(0x8000)) {
                // Kick off position
                int radius = this.getFrameRadius(this.getFrame());
                int direction = GameScreen2.sideOrder[this.teamId] == 0 ? -1 : 1;
                int spacing = radius * 3;
                // Each player stands three frame radii further left of the board centre.
                this.targetX = GameScreen2.boardCenterX - spacing * this.playerIndex;
                // This equals centre + 2 * radius * direction * (7 - playerIndex); player 0 stands
                // 14 frame radii from the centre line.
                this.targetY = GameScreen2.boardCenterY + 7 * (radius << 1) * direction - this.playerIndex * (radius << 1) * direction;
            } else {
                this.computeKick(scratch);
                this.targetX = scratch[0];
                this.targetY = scratch[1];
            }
        } else if (hasAllFlags(67108864)) {
            // Keeper stays on its own goal line
            this.targetX = GameScreen2.boardCenterX;
            this.targetY = GameScreen2.sideOrder[this.teamId] == 0 ? GameScreen2.boardTop : GameScreen2.boardBottom;
        } else {
            // Open play uses the strategy grid; restarts and buffs use the set-piece tables.
            if (!current.hasAnyFlag(0x7e00) && !GameScreen2.hasBuff()) {
                // Blend the strategy positions by the tiles the ball is on
                tableRow = GameScreen2.selected != null && this.teamId == GameScreen2.selected.teamId ? this.playerIndex + 5 : this.playerIndex;
                int i = 0;
                long sumX = 0L;
                long sumY = 0L;

                while (i < 4) {
                    // Blends up to four cells by the ball's tile weights. For example, a single
                    // tile of weight 1024 with x nibble 8 gives 8·W·1024 >> 14 = W/2.
                    if (GameScreen2.ball.tileWeights[i] > 0 && GameScreen2.ball.tileIndices[i] < this.strategyData[this.teamId][tableRow].length) {
                        // Side order 1 reads the row backwards, mirroring the grid.
                        int cell = GameScreen2.sideOrder[this.teamId] == 0 ? GameScreen2.ball.tileIndices[i] : this.strategyData[this.teamId][tableRow].length - 1 - GameScreen2.ball.tileIndices[i];
                        sumX += (long) (strategyData[teamId][tableRow][cell] >>> 4 & 0xF) * GameScreen2.boardWidth * GameScreen2.ball.tileWeights[i];
                        sumY += (long) (strategyData[teamId][tableRow][cell] & 0xF) * GameScreen2.boardHeight * GameScreen2.ball.tileWeights[i];
                    }
                    ++i;
                }

                if (sumX < 0 || sumY < 0) {
                    throw new RuntimeException("strategy position overflow");
                }
                this.targetX = (int) (sumX >> 14);
                this.targetY = (int) (sumY >> 14);
            } else {
                // Set-piece positions from the formation tables
                tableRow = this.teamId != GameScreen2.activeSide ? this.playerIndex : this.playerIndex + 5;
                byte spot;

                if (current.hasAnyFlag(0x4200)) {
                    // States 0x4200 use column 14, and hasBuff or state 4096 use column 15.
                    spot = sitTables[tableRow][14];
                } else if (!GameScreen2.hasBuff() && !current.hasAllFlags(4096)) {
                    if (current.hasAllFlags(2048)) {
                        int cellRow;
                        // The ball's band is clamped to 0..6, picking column 0..6 or 7..13 by the
                        // half of the board. For example, y = boardTop + 2.5 cells gives band 2,
                        // or 4 for side order 1.
                        if ((cellRow = (GameScreen2.ball.pos[1] - GameScreen2.boardTop) / GameScreen2.cellHeight) < 0) {
                            cellRow = 0;
                        } else if (cellRow > 6) {
                            cellRow = 6;
                        }
                        int entry = (GameScreen2.ball.pos[0] < GameScreen2.boardCenterX) != (GameScreen2.sideOrder[this.teamId] != 0) ? 0 : 7;
                        if (GameScreen2.sideOrder[this.teamId] != 0) {
                            cellRow = 6 - cellRow;
                        }
                        spot = sitTables[tableRow][entry + cellRow];
                    } else {
                        if (!current.hasAllFlags(0x0400)) {
                            throw new IllegalStateException();
                        }
                        // State 0x0400 uses column 16 or 17 by the half of the board; any other
                        // state reaching this point throws.
                        int entry = (GameScreen2.ball.pos[0] < GameScreen2.boardCenterX) != (GameScreen2.sideOrder[this.teamId] != 0) ? 16 : 17;
                        spot = sitTables[tableRow][entry];
                    }
                } else {
                    spot = sitTables[tableRow][15];
                }
                // Nibbles map to sixteenths of the board; for example, 0x84 gives half the width
                // and a quarter of the height.
                this.targetX = (spot >>> 4 & 0xF) * GameScreen2.boardWidth >> 4;
                this.targetY = (spot & 0xF) * GameScreen2.boardHeight >> 4;
            }
            // Side order 1 mirrors both axes, after which the board origin is added.
            if (GameScreen2.sideOrder[this.teamId] == 1) {
                this.targetX = GameScreen2.boardWidth - this.targetX;
                this.targetY = GameScreen2.boardHeight - this.targetY;
            }
            this.targetX += GameScreen2.boardLeft;
            this.targetY += GameScreen2.boardTop;
        }
        // A path crossing x = boardLeft goes through a waypoint on it. From outside, the waypoint
        // keeps the current y; going out, it takes the target's y.
        if (this.pos[0] < GameScreen2.boardLeft && this.targetX > GameScreen2.boardLeft) {
            this.pathX = GameScreen2.boardLeft;
            this.pathY = this.pos[1];
            this.hasTarget = true;
        } else if (this.pos[0] > GameScreen2.boardLeft && this.targetX < GameScreen2.boardLeft) {
            this.pathX = GameScreen2.boardLeft;
            this.pathY = this.targetY;
            this.hasTarget = true;
        } else {
            this.hasTarget = false;
        }
    }

    // Draws the base layer and the cursor over the controlled piece
    public final void drawShadow(Graphics g) {
        super.drawShadow(g);
        // Only the human-controlled piece gets the cursor: frame 1 of sprites[5], centred by its
        // area offsets.
        if (this == GameScreen2.target) {
            int x = GameScreen.fixedToViewX(this.pos[0]);
            int y = GameScreen.fixedToViewY(this.pos[1]);
            short[] area = GameScreen2.sprites[5].getFrameArea(1);
            GameScreen2.sprites[5].drawFrame(g, x - area[0], y - area[1], 1, false);
        }
    }

    // Draws player sprites with the charge and spin effects
    public final void draw(Graphics g, int x, int y, int point, boolean flipHorizontal) {
        if (this.hasAllFlags(0x00020000)) {
            // Each charge frame shows for two ticks, cycling 1..n; for example, n = 4 gives
            // 1,1,2,2,...,4,4.
            int frame = (GameScreen2.frame % (this.keeperFrames.frameCount << 1) >> 1) + 1;
            short[] area = this.keeperFrames.getFrameArea(frame);
            this.keeperFrames.drawFrame(g, x - area[0], y - area[1], frame, false);
        } else if (hasAllFlags(0x00080000)) {
            int radius = GameScreen.fixedToInt(getFrameRadius(getFrame()));
            int color = 16777215;
            byte direction = this.facing;
            byte lastDirection = (byte) (this.facing - 1);
            if (lastDirection < 0) {
                lastDirection = 7;
            }

            // Walks back from the current facing, joining each pair of recorded points, and stops
            // at the first unrecorded one or after a full circle.
            do {
                if (trailPoints[playerIndex][direction << 1] == Integer.MIN_VALUE ||
                        trailPoints[playerIndex][lastDirection << 1] == Integer.MIN_VALUE) {
                    break;
                }

                g.setColor(color);
                g.drawLine(
                        trailPoints[this.playerIndex][direction << 1],
                        trailPoints[this.playerIndex][(direction << 1) + 1] - radius,
                        trailPoints[this.playerIndex][lastDirection << 1],
                        trailPoints[this.playerIndex][(lastDirection << 1) + 1] - radius
                );
                // Each older segment is drawn darker
                color -= 2105376;
                direction = lastDirection;
                if (--lastDirection < 0) {
                    lastDirection = 7;
                }
            } while (direction != this.facing);
        }

        // In its last 20 ticks the stun bit is hidden two ticks out of every four, so the base
        // drawing alternates looks.
        if (this.hasAllFlags(Integer.MIN_VALUE) && this.stunTimer <= 20 && this.stunTimer % 4 < 2) {
            // Blink out of the stunned look as the stun runs out
            this.setFlags(Integer.MIN_VALUE, false);
            super.draw(g, x, y, point, flipHorizontal);
            this.setFlags(Integer.MIN_VALUE, true);
            return;
        }
        super.draw(g, x, y, point, flipHorizontal);
    }

    // Collision
    public final void onHit(int[][] obstacle, int obstacleIndex, int[] obstacleHitPoint, int obstacleDirection) {
        // Moves prevPos to 5 units from the hit point, along the line from that point to prevPos.
        this.prevPos[0] -= obstacleHitPoint[0];
        this.prevPos[1] -= obstacleHitPoint[1];
        this.prevPos[2] -= obstacleHitPoint[2];
        GameScreen.normalize3(this.prevPos, GameScreen.unitFixed * 5);
        this.prevPos[0] += obstacleHitPoint[0];
        this.prevPos[1] += obstacleHitPoint[1];
        this.prevPos[2] += obstacleHitPoint[2];

        for (int i = 0; i < 3; ++i) {
            // On the first axis where the obstacle's start and end coordinates match, the piece
            // stops and returns to prevPos.
            if (obstacle[obstacleIndex][i] == obstacle[obstacleIndex][i + 3]) {
                this.vel[i] = 0;
                this.pos[i] = this.prevPos[i];
                break;
            }
        }
        // If the piece still differs from prevPos, the nearest obstacle hit is tested again.
        if (this.pos[0] != this.prevPos[0] || this.pos[1] != this.prevPos[1] || this.pos[2] != this.prevPos[2]) {
            findNearestHit(obstacle, obstacleHitPoint);
        }
    }

    // Returns false if the state does not allow simple input and moving freely
    public final boolean isFree() {
        // False only when both bits of 0x00600000 are set.
        if (hasAllFlags(0x00600000)) {
            return false;
        }
        return true;
    }

    // Snaps the piece to its target
    public final void moveToTarget() {
        setPosition(this.targetX, this.targetY, 0);
        this.hasTarget = false;
    }

    // Returns whether AI can be executed
    public final boolean canMove() {
        // Any of the 0x001d8000 action bits, or the hasFlagsExcept test on 0x20 against the charge
        // bit, hands the tick to the specials in update.
        if ((hasAnyFlag(0x001d8000)) || (hasFlagsExcept(0x00000020, 0x00020000))) {
            return false;
        }
        return true;
    }

    // Drops this piece from the controlled and pass-target slots
    public final void clearReferences() {
        // Used when a special starts or the piece is knocked down, so it loses human control and
        // stops being the pass receiver.
        if (this == GameScreen2.target) {
            GameScreen2.target = null;
        }
        if (this == GameScreen2.hovered) {
            GameScreen2.hovered = null;
        }
    }

    // Turns to face another actor
    public final void steerToward(Actor other) {
        this.setFacing(GameScreen.directionFromVector(other.pos[0] - this.pos[0], other.pos[1] - this.pos[1]));
    }

    // Stands next to the ball, on the side given by the current state
    public final void positionForPass() {
        BaseItem current = GameScreen2.current();
        int ballRadius = GameScreen2.ball.getFrameRadius(1);
        this.targetX = GameScreen2.ball.pos[0];
        this.targetY = GameScreen2.ball.pos[1];

        // States 0x5000 place the piece on the own side of the ball, and 0x0400 the opposite side;
        // 0x0c00 also shifts it outward toward the ball's nearer half.
        if ((current.hasAnyFlag(0x5000))) {
            if (GameScreen2.sideOrder[this.teamId] == 0) {
                this.targetY -= ballRadius;
            } else {
                this.targetY += ballRadius;
            }
        } else if (current.hasAnyFlag(0x0400)) {
            if (GameScreen2.sideOrder[this.teamId] == 0) {
                this.targetY += ballRadius;
            } else {
                this.targetY -= ballRadius;
            }
        }

        if ((current.hasAnyFlag(0x0c00))) {
            if (GameScreen2.ball.pos[0] < GameScreen2.boardCenterX) {
                this.targetX -= ballRadius;
            } else {
                this.targetX += ballRadius;
            }
        }
    }

    // Make player stunned as colliding another player
    public final void triggerFoul() {
        this.setFlags(Integer.MIN_VALUE, true);
        // Lasts 150 ticks; while it lasts, tryKick has no effect.
        this.stunTimer = 150;
        GameScreen2.queueSound(6);
    }

    // Make player speed up
    public final void triggerSprint() {
        this.setFlags(0x40000000, true);
        // The sprint lasts 100 ticks at speed 720, until stunTimer clears bits 0xC0000000.
        this.stunTimer = 100;
    }

    public final void triggerSpecial() {
        // Consumed by the next applyMove, which clears the bit.
        this.setFlags(0x20000000, true);
    }

    public final boolean isControllingPlayer() {
        // True for the aimed piece while the cursor frame is not 0, or, without aiming, for the
        // marked pass target when the human controls this side's carrier.
        if ((this == GameScreen2.aimPoint) && GameScreen2.cursorSprite.getFrame() != 0 ||
                GameScreen2.aimPoint == null && GameScreen2.target != null && this.nextTarget == this.playerIndex &&
                        GameScreen2.target == GameScreen2.selected && GameScreen2.target.teamId == this.teamId) {
            return true;
        }
        return false;
    }

}
