package com.bradavan.ar.rendering;

/**
 * Model-view animation for the floating video. In TRACKING the scene follows the tracked marker's
 * pose; in PORTRAIT or LANDSCAPE it moves from where it is to a pose fixed to the screen: the scene
 * centre on the optical axis, facing the camera, turned to the screen orientation. Matrices are
 * column-major 4x4 rigid poses with the camera looking down -z; time advances only through update.
 */
class VideoAnimStateMachine {

    /**
     * Only TRACKING snaps to its target; the other two are reached by a transition.
     */
    static final int TRACKING = 0;
    static final int PORTRAIT = 1;
    static final int LANDSCAPE = 2;

    private static final float TRANSITION_SECONDS = 0.5f;

    int m_screen_angle = 0;
    float m_marker_w, m_marker_h;
    float[] m_latest_tracked_mv = identity();
    float m_scene_w, m_scene_h;
    float m_scene_cx, m_scene_cy;
    float[] m_current_mv = identity();

    private int _state = TRACKING;
    /**
     * Starts at 1 so the initial tracking state shows the tracked pose without a transition.
     */
    private float _progress = 1f; // 0..1 through the current transition
    private float _mul_factor = 1f;
    private final float[] _from = identity();
    private final float[] _screen_mv = identity();

    private static float[] identity() {
        return new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    }

    /**
     * Distance multiplier for the portrait pose, where the scene width lies along the short side
     * of the screen; it grows with the screen's aspect ratio.
     */
    void set_mul_factor(float f) {
        _mul_factor = f;
    }

    /**
     * Tracking takes the marker pose at once; a floating state starts a transition from the pose
     * shown now. Asking for the current state changes nothing.
     */
    void gotoState(int state) {
        // Asking again for the current state does not restart a running transition.
        if (state == _state) return;
        _state = state;
        // The pose shown now becomes the start of the blend.
        System.arraycopy(m_current_mv, 0, _from, 0, 16);
        // Tracking snaps; a floating state blends over TRANSITION_SECONDS.
        _progress = state == TRACKING ? 1f : 0f;
    }

    void update(float dt) {
        // Re-read every update, so a moving marker or a changed screen angle is followed during
        // the blend.
        float[] target = _state == TRACKING ? m_latest_tracked_mv : screenPose();
        // E.g. dt = 0.1 s advances progress by 0.2, so five updates finish a transition.
        _progress = Math.min(1f, _progress + dt / TRANSITION_SECONDS);
        if (_progress >= 1f) {
            System.arraycopy(target, 0, m_current_mv, 0, 16);
            return;
        }
        // Smoothstep: t = 0.5 at the midpoint, zero slope at both ends.
        float t = _progress * _progress * (3f - 2f * _progress); // ease in and out
        float[] qa = quaternion(_from), qb = quaternion(target);
        float dot = qa[0] * qb[0] + qa[1] * qb[1] + qa[2] * qb[2] + qa[3] * qb[3];
        // q and -q are the same rotation; flipping qb when dot < 0 blends along the shorter arc.
        float sign = dot < 0 ? -1f : 1f, norm = 0;
        float[] q = new float[4];
        for (int i = 0; i < 4; i++) {
            q[i] = qa[i] * (1 - t) + sign * qb[i] * t;
            norm += q[i] * q[i];
        }
        // Normalized linear blend of the quaternions rather than a constant-speed one.
        norm = (float) Math.sqrt(norm);
        float x = q[0] / norm, y = q[1] / norm, z = q[2] / norm, w = q[3] / norm;
        float[] m = m_current_mv;
        m[0] = 1 - 2 * (y * y + z * z); m[1] = 2 * (x * y + z * w);     m[2] = 2 * (x * z - y * w);      m[3] = 0;
        m[4] = 2 * (x * y - z * w);     m[5] = 1 - 2 * (x * x + z * z); m[6] = 2 * (y * z + x * w);      m[7] = 0;
        m[8] = 2 * (x * z + y * w);     m[9] = 2 * (y * z - x * w);     m[10] = 1 - 2 * (x * x + y * y); m[11] = 0;
        // Translation blends linearly with the same eased t.
        for (int i = 12; i < 15; i++) m[i] = _from[i] + (target[i] - _from[i]) * t;
        m[15] = 1;
    }

    /**
     * Screen-fixed pose: portrait turns the scene by 90 or 270 degrees, landscape by 0 or 180, as
     * the camera image is turned; the distance scales with the scene's larger side.
     */
    private float[] screenPose() {
        // Only 270 and 180 pick the other turn; any other angle gives 90 in portrait and 0 in
        // landscape.
        double angle = Math.toRadians(_state == PORTRAIT ? (m_screen_angle == 270 ? 270 : 90) : (m_screen_angle == 180 ? 180 : 0));
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        float distance = Math.max(m_scene_w, m_scene_h) * (_state == PORTRAIT ? _mul_factor : 1f);
        float[] m = _screen_mv;
        m[0] = c;  m[1] = s;
        m[4] = -s; m[5] = c;
        // The rotated scene centre is negated so it lands on the optical axis, e.g. angle 0 and
        // centre (2, 1) give (-2, -1).
        m[12] = -(c * m_scene_cx - s * m_scene_cy);
        m[13] = -(s * m_scene_cx + c * m_scene_cy);
        // E.g. a 4 x 3 scene in portrait with factor 1.5 sits at z = -6.
        m[14] = -distance;
        return m;
    }

    /** Rotation part of a column-major pose as a unit quaternion (x, y, z, w). */
    private static float[] quaternion(float[] m) {
        // Signs come from the off-diagonal differences; max(0, ...) keeps rounding from taking a
        // root of a negative.
        float[] q = {
                (float) Math.copySign(Math.sqrt(Math.max(0, 1 + m[0] - m[5] - m[10])) / 2, m[6] - m[9]),
                (float) Math.copySign(Math.sqrt(Math.max(0, 1 - m[0] + m[5] - m[10])) / 2, m[8] - m[2]),
                (float) Math.copySign(Math.sqrt(Math.max(0, 1 - m[0] - m[5] + m[10])) / 2, m[1] - m[4]),
                (float) (Math.sqrt(Math.max(0, 1 + m[0] + m[5] + m[10])) / 2)};
        // Renormalized because the four components are computed independently.
        float n = (float) Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
        for (int i = 0; i < 4; i++) q[i] /= n;
        return q;
    }
}
