/*
 * Drives an opponent's ghost bike either from a list of recorded snapshots or from live snapshots
 * arriving over a connection. In the live case the message handler keeps only the newest snapshot
 * in bestGhost, and in the list case getPose picks the recorded frame nearest the requested time.
 * Either way buildPose seeds lastFrame from the chosen snapshot and runs BikePhysics forward to
 * the requested time, so repeated getPose calls share lastFrame, finished and the physics object.
 */
package com.dorrevo.bikerace.duel.ghost;

import com.eldatec.libs.pomelo.client.MessageHandler;
import com.eldatec.libs.pomelo.protocol.PomeloMessage;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.duel.PomeloConnection;
import com.dorrevo.bikerace.physics.BikePhysics;
import com.dorrevo.bikerace.physics.PhysicsCallback;
import com.dorrevo.bikerace.track.Track;
import com.dorrevo.engine.physics.PhysicsRig;
import com.dorrevo.engine.geometry.Vector2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class GhostPlayer {
    public float replaySpeed;
    public float startTime;
    public int slot;
    private List<GhostSnapshot> frames;
    public PhysicsCallback physicsListener;
    private BodySnapshot lastFrame;
    private BikePhysics physics;
    public boolean finished;
    public boolean ended;
    private Bike.BikeType bikeType;
    public boolean frozen;
    private PomeloConnection connection;
    private Track track;
    private boolean fromList = false;
    private GhostSnapshot bestGhost;
    /**
     * Accepts only messages whose content route is "e", the route GhostRecorder sends on. A
     * snapshot replaces bestGhost only when its time is strictly greater, so late or repeated
     * messages are dropped, and finished then follows the newest snapshot's flipped flag.
     * Malformed bodies, short snapshots and bad numbers (NumberFormatException is an
     * IllegalArgumentException) are printed and skipped.
     */
    private MessageHandler messageHandler = new MessageHandler() {
        @Override
        public void onMessage(PomeloMessage msg) {
            try {
                if (msg.getBodyJson().getJSONObject("content").getString("route").equals("e")) {
                    GhostSnapshot snapshot = new GhostSnapshot().parse(msg.getBodyJson().getJSONObject("content").getString("message"));
                    if (bestGhost == null || snapshot.time > bestGhost.time) {
                        finished = snapshot.info.flipped;
                        bestGhost = snapshot;
                    }
                }
            } catch (JSONException | IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
    };

    public GhostPlayer(PomeloConnection connection, PhysicsCallback physicsCallback, int slot, Track track) {
        this.physicsListener = physicsCallback;
        this.slot = slot;
        this.frames = new ArrayList<>();
        this.finished = false;
        this.ended = false;
        // Live ghosts use the regular bike type, and it must be set before resetPhysics, which
        // builds the bike from bikeType, slot and track.
        this.bikeType = Bike.BikeType.REGULAR;
        this.slot = slot;
        this.connection = connection;
        this.track = track;
        resetPhysics();
        connection.addListener("onMessage", messageHandler);
    }

    public GhostPlayer(List<GhostSnapshot> frames, Bike.BikeType bikeType, int slot, PhysicsCallback physicsCallback, float replaySpeed, float startTime, Track track) {
        this.fromList = true;
        this.physicsListener = physicsCallback;
        this.frames = frames;
        this.bikeType = bikeType;
        this.slot = slot;
        this.replaySpeed = replaySpeed;
        this.startTime = startTime;
        this.track = track;
        resetPhysics();
        // Builds the pose for time 0 so lastFrame is seeded before any caller asks for a pose; an
        // empty list returns null without seeding.
        getPose(0.0D);

        // With a negative replaySpeed the final frame is marked flipped, so once getPose reaches
        // it finished turns true and buildPose stops adopting newer snapshots.
        if (this.replaySpeed < 0 && frames.size() > 0) {
            GhostSnapshot lastFrame = frames.get(frames.size() - 1);
            lastFrame.info.flipped = true;
            frames.remove(frames.size() - 1);
            frames.add(lastFrame);
        }
    }

    public void resetPhysics() {
        Bike bike = Bike.create(bikeType, new Vector2(0f, 0f));
        BikePhysics bikePhysics = new BikePhysics(bike, slot);
        bikePhysics.setTrack(track);
        bikePhysics.listener = this.physicsListener;
        physics = bikePhysics;
    }

    // Binary search for the recorded frame whose time is closest to the given time.
    private int findFrameIndex(double time) {
        int first = 0;
        int last = frames.size() - 1;
        while (first < last) {
            int mid = (first + last) / 2;
            if (time < frames.get(mid).time) {
                last = mid;
            } else {
                first = mid + 1;
            }
        }
        // After the loop, first is the first frame later than time, or the last index if none is.
        // Index 0 is kept, and an empty list ends here as -1. Otherwise the nearer neighbour wins
        // and a tie goes to the earlier frame: for times 0, 1, 2 and time 1.5 the loop stops at 2,
        // both distances are 0.5, and 1 is returned.
        if (first == 0 || first > frames.size() - 1) {
            first = (first == frames.size()) ? first - 1 : first;
        } else {
            double dt1 = Math.abs(time - frames.get(first).time);
            double dt0 = Math.abs(time - frames.get(first - 1).time);
            if (!(dt1 < dt0)) {
                first--;
            }
        }
        return first;
    }

    public PhysicsRig getPose(double time) {
        GhostSnapshot frame;
        if (fromList) {
            if (frames.size() == 0) {
                return null;
            }
            int nearest = findFrameIndex(time);
            if (nearest >= frames.size() || nearest == -1) {
                frame = frames.get(frames.size() - 1);
            } else {
                frame = frames.get(nearest);
            }
        } else {
            if (bestGhost == null) {
                return null;
            }
            frame = bestGhost;
        }

        // getPose never clears finished; only the live message handler overwrites it.
        if (!finished) {
            finished = frame.info.flipped;
        }

        return buildPose(frame, time);
    }

    public boolean isBeyondFrames(double time) {
        int nearest = findFrameIndex(time);
        // True when the list is empty (index -1) or time lies after the last frame's time; in live
        // mode frames stays empty, so this is always true.
        return (nearest < 0 || nearest >= frames.size() || time > frames.get(frames.size() - 1).time);
    }

    private PhysicsRig buildPose(GhostSnapshot frame, double time) {
        physics.reset();
        BodySnapshot prevBody = null;
        // A new snapshot is adopted only when there is none yet, or the frame's time exceeds
        // lastFrame.y by more than 0.00001 while the ghost is neither finished nor frozen;
        // otherwise simulation continues from the stored lastFrame.
        if (lastFrame == null || (lastFrame.y + 0.00001D < frame.time && !this.finished && !frozen)) {
            BodySnapshot newBody = BodySnapshot.create(frame.info, frame.time, frame.time);
            if (lastFrame != null) {
                newBody.body.copyFrom(lastFrame.body);
                prevBody = lastFrame;
            }
            physics.listener.onTime(newBody.y);
            lastFrame = newBody;
        }

        PhysicsRig rig;
        // If more than 1.0 has passed since lastFrame.y without finishing, or the ghost is frozen,
        // the stored body is returned unchanged rather than simulated.
        if ((time - this.lastFrame.y > 1.0D && !this.finished) || frozen) {
            rig = lastFrame.body;
        } else {
            physics.driving = !this.finished;
            PhysicsRig sourceBody = lastFrame.body;
            float speed = lastFrame.state.speed;
            physics.advanceTo(time);
            rig = physics.simulate(copyPose(sourceBody), lastFrame.state.alive, lastFrame.state.crashed, speed);
            if (prevBody != null) {
                PhysicsRig otherBody = prevBody.body;
                physics.reset();
                physics.advanceTo(time);
                PhysicsRig interpolateBody = physics.simulate(copyPose(otherBody), lastFrame.state.alive, lastFrame.state.crashed, speed);
                float dx0 = rig.getTorso().position.x - interpolateBody.getTorso().position.x;
                float dy0 = rig.getTorso().position.y - interpolateBody.getTorso().position.y;
                // Close poses are averaged halfway to smooth the jump to the new snapshot.
                if (Math.abs(dx0) < 0.4D && Math.abs(dy0) < 0.4D) {
                    // Example: torso x 10.0 against 10.3 gives dx0 -0.3, inside 0.4, so x becomes
                    // 10.15. Only the torso offsets gate the blend; the wheels are then moved
                    // halfway whatever their own offsets.
                    rig.getTorso().position.x = rig.getTorso().position.x - dx0 / 2.0f;
                    rig.getTorso().position.y = rig.getTorso().position.y - dy0 / 2.0f;
                    float dx1 = rig.getRearWheel().position.x - interpolateBody.getRearWheel().position.x;
                    float dy1 = rig.getRearWheel().position.y - interpolateBody.getRearWheel().position.y;
                    rig.getRearWheel().position.x = rig.getRearWheel().position.x - dx1 / 2.0f;
                    rig.getRearWheel().position.y = rig.getRearWheel().position.y - dy1 / 2.0f;
                    float dx2 = rig.getFrontWheel().position.x - interpolateBody.getFrontWheel().position.x;
                    float dy2 = rig.getFrontWheel().position.y - interpolateBody.getFrontWheel().position.y;
                    rig.getFrontWheel().position.x = rig.getFrontWheel().position.x - dx2 / 2.0f;
                    rig.getFrontWheel().position.y = rig.getFrontWheel().position.y - dy2 / 2.0f;
                }
            }
            // The blended rig becomes the stored body, so the next call simulates onward from it
            // rather than from the raw snapshot.
            lastFrame.x = time;
            lastFrame.body = rig;
        }

        return rig;
    }

    /**
     * Builds a new rig from copies of the torso (only if present), rear wheel and front wheel, in
     * that order.
     */
    public PhysicsRig copyPose(PhysicsRig messageBody) {
        PhysicsRig body = new PhysicsRig();
        if (messageBody.getTorsoCopy() != null) {
            body.add(messageBody.getTorsoCopy());
        }
        body.add(messageBody.getRearWheelCopy());
        body.add(messageBody.getFrontWheelCopy());
        return body;
    }

}
