package sdk.internal.core.util;

import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;

/**
 * Picks the body-composition algorithm from the user's shape and goal.
 */
public class AlgorithmMatcher {

    /** Standard method; the device's own default applies. */
    public static final int DEFAULT = 0;
    /** A goal without a corrected shape: also measured with the device default. */
    public static final int DEFAULT_SHAPED = 10;
    public static final int NO_MATCH = -1;

    private AlgorithmMatcher() {
    }

    /**
     * No shape and no goal gives DEFAULT. A slim user cannot have fat loss as the goal (NO_MATCH).
     * A slim, strong or plump shape picks its corrected method (2, 3, 4); a normal or unset shape
     * with a goal gives DEFAULT_SHAPED.
     */
    public static int match(UserShape shape, UserGoal goal) {
        if (shape == null) shape = UserShape.SHAPE_NONE;
        if (goal == null) goal = UserGoal.GOAL_NONE;
        if (shape == UserShape.SHAPE_SLIM && goal == UserGoal.GOAL_LOSE_FAT) return NO_MATCH;
        switch (shape) {
            case SHAPE_SLIM:
                return 2;
            case SHAPE_STRONG:
                return 3;
            case SHAPE_PLUMP:
                return 4;
            default:
                return goal == UserGoal.GOAL_NONE ? DEFAULT : DEFAULT_SHAPED;
        }
    }

    /**
     * The sport level a WSP scale takes in place of a method: 2 for an athlete, 1 for a
     * shape-corrected method (2..4), 0 otherwise.
     */
    public static int matchWsp(int athleteType, int algorithm) {
        if (athleteType == 1) return 2;
        return algorithm >= 2 && algorithm <= 4 ? 1 : 0;
    }
}
