/*
 * Holds one ghost frame (rider state, bike type, frame index, time and distance) and converts it
 * to and from a semicolon-separated text line. encode writes three bodies of five values each,
 * then the bike type ordinal, time, distance, speed, the alive, crashed and flipped flags as 0 or
 * 1, and the frame index, 23 fields in all; parse reads them back from the same positions.
 */
package com.dorrevo.bikerace.duel.ghost;

import com.dorrevo.bikerace.Bike;
import com.dorrevo.engine.physics.PhysicsBody;
import com.dorrevo.engine.physics.PhysicsRig;
import com.dorrevo.engine.geometry.Vector2;

import java.util.Locale;

public class GhostSnapshot {
    public BodyState info;
    public Bike.BikeType bikeType;
    public int frameIndex;
    public double time;
    public double distance;

    public GhostSnapshot() {
    }

    public GhostSnapshot(BodyState info, Bike.BikeType bikeType, int frameIndex, double time, double distance) {
        this.info = info;
        this.bikeType = bikeType;
        this.frameIndex = frameIndex;
        this.time = time;
        this.distance = distance;
    }

    /**
     * Ignores the receiver and returns a new snapshot, so callers use new
     * GhostSnapshot().create(...) as a factory; parse returns its result the same way.
     */
    public GhostSnapshot create(BodyState info, Bike.BikeType bikeType, int frameIndex, double time, double distance) {
        return new GhostSnapshot(info, bikeType, frameIndex, time, distance);
    }

    public GhostSnapshot parse(String content) {
        String[] parts = content.split(";");
        // Fields past index 22 are ignored; a non-numeric field throws NumberFormatException from
        // the parse calls below.
        if (parts.length < 23) {
            throw new IllegalArgumentException("Incomplete ghost snapshot: " + parts.length + " fields");
        }
        BodyState info = new BodyState();
        PhysicsBody first = new PhysicsBody(new Vector2(Float.parseFloat(parts[0]), Float.parseFloat(parts[1])), new Vector2(Float.parseFloat(parts[2]), Float.parseFloat(parts[3])), Float.parseFloat(parts[4]), 0.0f, 0.0f);
        PhysicsBody second = new PhysicsBody(new Vector2(Float.parseFloat(parts[5]), Float.parseFloat(parts[6])), new Vector2(Float.parseFloat(parts[7]), Float.parseFloat(parts[8])), Float.parseFloat(parts[9]), 0.0f, 0.0f);
        PhysicsBody third = new PhysicsBody(new Vector2(Float.parseFloat(parts[10]), Float.parseFloat(parts[11])), new Vector2(Float.parseFloat(parts[12]), Float.parseFloat(parts[13])), Float.parseFloat(parts[14]), 0.0f, 0.0f);
        // Bodies are added in the order encode writes them: torso, rear wheel, front wheel.
        PhysicsRig pose = new PhysicsRig();
        pose.add(first);
        pose.add(second);
        pose.add(third);
        // The bike type ordinal at index 15 is skipped, and every parsed snapshot gets DUEL_RED.
        Bike.BikeType bikeType = Bike.BikeType.DUEL_RED;
        // Time and distance pass through float before widening to double, so they keep only float
        // precision.
        float time = Float.parseFloat(parts[16]);
        float distance = Float.parseFloat(parts[17]);
        info.speed = Float.parseFloat(parts[18]);
        info.alive = Integer.parseInt(parts[19]) == 1;
        info.crashed = Integer.parseInt(parts[20]) == 1;
        info.flipped = Integer.parseInt(parts[21]) == 1;
        int frameIndex = Integer.parseInt(parts[22]);
        info.body = pose;
        return create(info, bikeType, frameIndex, (double) time, (double) distance);
    }

    public String encode() {
        PhysicsBody torso = this.info.body.getTorso();
        PhysicsBody rearWheel = this.info.body.getRearWheel();
        PhysicsBody frontWheel = this.info.body.getFrontWheel();
        // A flipped snapshot writes its torso as the same zero/radius-1 placeholder that
        // formatShape uses for a missing body.
        if (this.info.flipped) {
            torso = new PhysicsBody(new Vector2(0.0f, 0.0f), new Vector2(0.0f, 0.0f), 1.0f, 0.0f, 0.0f);
        }
        // Locale.US keeps the decimal point a dot, which Float.parseFloat in parse needs; values
        // are rounded to two decimals, so a round trip is not exact.
        return String.format(Locale.US, "%s;%s;%s;%d;%.2f;%.2f;%.2f;%d;%d;%d;%d", formatShape(torso), formatShape(rearWheel), formatShape(frontWheel), Integer.valueOf(this.bikeType.ordinal()), Double.valueOf(this.time), Double.valueOf(this.distance), Float.valueOf(this.info.speed), Integer.valueOf(this.info.alive ? 1 : 0), Integer.valueOf(this.info.crashed ? 1 : 0), Integer.valueOf(this.info.flipped ? 1 : 0), Integer.valueOf(this.frameIndex));
    }

    public String formatShape(PhysicsBody body) {
        // A missing body or position becomes zeros with mass 1, still five fields, so the
        // positions parse reads stay aligned.
        if (body != null && body.position != null) {
            return String.format(Locale.US, "%.2f;%.2f;%.2f;%.2f;%.2f", Float.valueOf(body.position.x), Float.valueOf(body.position.y), Float.valueOf(body.velocity.x), Float.valueOf(body.velocity.y), Float.valueOf(body.mass));
        } else {
            return String.format(Locale.US, "%.2f;%.2f;%.2f;%.2f;%.2f", Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(1.0f));
        }
    }
}
