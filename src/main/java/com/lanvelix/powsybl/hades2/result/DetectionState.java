/*
 * Remembers which points have already been checked, so that a violation check runs once per point.
 * A point is a contingency, a network element and an optional branch side. The isChecked methods
 * both test a point and record it in one call.
 */
package com.lanvelix.powsybl.hades2.result;

import com.powsybl.contingency.Contingency;
import com.powsybl.iidm.network.Branch;
import com.powsybl.iidm.network.Bus;
import com.powsybl.iidm.network.Identifiable;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

class DetectionState {

    private final Set<DetectionPoint> checkedPoints = new HashSet<>();

    /**
     * @return previous detection state of the detection point before this call.
     */
    private boolean isChecked(DetectionPoint detectionPoint) {
        // Set.add returns false when an equal point is already present. The first call for a point
        // therefore records it and returns false, and every later call for an equal point returns
        // true.
        return !checkedPoints.add(detectionPoint);
    }

    boolean isChecked(Contingency contingency, Branch branch, Branch.Side side) {
        return isChecked(new DetectionPoint(contingency, branch, side));
    }

    boolean isChecked(Contingency contingency, Bus bus) {
        return isChecked(new DetectionPoint(contingency, bus));
    }

    /**
     * Value key for the set. Buses use a null side, so a bus point never equals a branch point. A
     * null contingency is compared through Objects.equals, so base-case points form their own
     * group, separate from each contingency.
     */
    private static final class DetectionPoint {
        private final Contingency contingency;
        private final Identifiable identifiable;
        private final Branch.Side side;

        private DetectionPoint(Contingency contingency, Identifiable identifiable) {
            this(contingency, identifiable, null);
        }

        private DetectionPoint(Contingency contingency, Identifiable identifiable, Branch.Side side) {
            this.contingency = contingency;
            this.identifiable = identifiable;
            this.side = side;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            DetectionPoint that = (DetectionPoint) o;
            return Objects.equals(contingency, that.contingency)
                    && Objects.equals(identifiable, that.identifiable)
                    && side == that.side;
        }

        @Override
        public int hashCode() {
            return Objects.hash(contingency, identifiable, side);
        }
    }
}
