/*
 * Locates a four-cornered symbol in a binary image and samples it into a grid. detect takes four
 * points from the finder built in the constructor and counts colour changes along four candidate
 * sides with transitionsBetween. It treats the two sides with the fewest changes as meeting at a
 * shared corner. From the remaining points it derives the opposite corner, estimates module
 * counts, nudges that corner outward by about one module, and calls sampleGrid for a square or a
 * rectangular grid. Both fields are set once in the constructor and read by every later step.
 */
package app.cyveto;

import d5.b_2;
import d5.f_2;
import d5.g_2;
import d5.i_2;

import e5.a_2;

import t1.v_2;

import t4.l_2;
import t4.s_2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CyveTo {

    private final b_2 image;
    private final a_2 finder;

    /**
     * Any l_2 raised while building the finder propagates from here, so detect is only reachable
     * with a constructed finder.
     */
    public CyveTo(b_2 image) throws l_2 {
        this.image = image;
        this.finder =new a_2(image,
                10, image.k() / 2, image.h() / 2);
    }

    /**
     * A point not yet in the table starts at 1 and a repeated one goes up by one, so a corner
     * shared by two chosen sides ends at 2 and the other endpoints at 1.
     */
    private static void incrementCount(Map<s_2, Integer> table, s_2 point) {
        Integer count = table.get(point);
        if (count == null) {
            table.put(point, 1);
        } else {
            table.put(point, count+1);
        }
    }

    /**
     * Rejects corner candidates that fall off the image: the first coordinate is tested against
     * image.k() and the second against image.h().
     */
    private boolean isInsideImage(s_2 point) {
        return point.b() >= 0 && point.b() < image.k() &&
                point.c() > 0 && point.c() < image.h();
    }

    /**
     * The first eight values are grid positions offset by half a module, so the corners land on
     * the centres of the corner cells, e.g. for dimension 14 the span is 0.5 to 13.5. The next
     * eight are the image points listed topLeft, topRight, bottomRight, bottomLeft, which differs
     * from the parameter order.
     */
    private static b_2 sampleGrid(b_2 image,
                                  s_2 topLeft,
                                  s_2 bottomLeft,
                                  s_2 bottomRight,
                                  s_2 topRight,
                                  int dimensionX,
                                  int dimensionY) throws l_2 {

        f_2 sampler = f_2.a();
        return sampler.b(image,
                dimensionX,
                dimensionY,
                i_2.a(
                        +0.5f, +0.5f,
                                dimensionX - 0.5f, +0.5f,
                                dimensionX - 0.5f, dimensionY - 0.5f,
                        +0.5f, dimensionY - 0.5f,
                        topLeft.b(), topLeft.c(),
                        topRight.b(), topRight.c(),
                        bottomRight.b(), bottomRight.c(),
                        bottomLeft.b(), bottomLeft.c()));
    }

    /**
     * Bresenham-style walk over pixels. Both endpoints are truncated to whole pixel coordinates
     * before the walk starts.
     */
    private TransitionPair transitionsBetween(s_2 from, s_2 to) {
        // Walks the line between the two points and counts black/white changes
        int fromX = (int) from.b();
        int fromY = (int) from.c();
        int toX = (int) to.b();
        int toY = (int) to.c();
        // When the line rises faster than it runs, x and y are swapped so the loop steps one pixel
        // along the longer axis and skips none; every read swaps them back through the steep
        // ternaries.
        boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
        if (steep) {
            int temp = fromX;
            fromX = fromY;
            fromY = temp;
            temp = toX;
            toX = toY;
            toY = temp;
        }

        int dx = Math.abs(toX - fromX);
        int dy = Math.abs(toY - fromY);
        // The error term starts at minus half of dx so the minor axis steps at midpoints. From
        // (0,0) to (10,3): dx 10, dy 3, error -5, and y advances after the samples at x = 1, 5 and
        // 8, reaching 3.
        int error = -dx / 2;
        int ystep = fromY < toY ? 1 : -1;
        int xstep = fromX < toX ? 1 : -1;
        int transitions = 0;
        // inBlack is seeded from the start pixel and the first pass samples that same pixel, so
        // nothing is counted there; the end pixel is never sampled because the loop stops when x
        // reaches toX.
        boolean inBlack = image.e(steep ? fromY : fromX, steep ? fromX : fromY);
        for (int x = fromX, y = fromY; x != toX; x += xstep) {

            boolean isBlack = image.e(steep ? y : x, steep ? x : y);
            if (isBlack != inBlack) {
                transitions++;
                inBlack = isBlack;
            }

            error += dy;
            if (error > 0) {
                // Once y has reached toY, another minor-axis step would overshoot, so the walk
                // ends early.
                if (y == toY) {
                    break;
                }
                y += ystep;
                error -= dx;
            }
        }

        // The pair keeps the original points, not the truncated coordinates, so detect can look
        // them up as table keys.
        return new TransitionPair(from, to, transitions);
    }

    public g_2 detect() throws l_2 {
        // Only indices 0 to 3 are used. The four measured pairs are 0-1, 0-2, 1-3 and 2-3; 0-3 and
        // 1-2 are never measured.
        s_2[] points = this.finder.b();
        s_2 patternInfo0 = points[0];
        s_2 patternInfo1 = points[1];
        s_2 patternInfo2 = points[2];
        s_2 patternInfo3 = points[3];

        // Count the transitions along the four sides and keep the two with the fewest
        List<TransitionPair> transitions = new ArrayList<>(4);
        transitions.add(transitionsBetween(patternInfo0, patternInfo1));
        transitions.add(transitionsBetween(patternInfo0, patternInfo2));
        transitions.add(transitionsBetween(patternInfo1, patternInfo3));
        transitions.add(transitionsBetween(patternInfo2, patternInfo3));
        // The comparator sorts ascending and Collections.sort is stable, so sides with equal
        // counts keep the insertion order 0-1, 0-2, 1-3, 2-3.
        Collections.sort(transitions, new TransitionComparator());

        TransitionPair firstTransition = transitions.get(0);
        TransitionPair secondTransition = transitions.get(1);

        // The point shared by both of these sides is the corner between them
        Map<s_2, Integer> table = new HashMap<>();
        incrementCount(table, firstTransition.getFrom());
        incrementCount(table, firstTransition.getTo());
        incrementCount(table, secondTransition.getFrom());
        incrementCount(table, secondTransition.getTo());

        s_2 mostCenter = null;
        s_2 opposite1 = null;
        s_2 opposite2 = null;
        for (Map.Entry<s_2, Integer> entry : table.entrySet()) {
            s_2 point = entry.getKey();
            Integer count = entry.getValue();
            // A count of 2 marks the shared corner, and count-1 endpoints fill opposite1 and
            // opposite2 in HashMap iteration order. If the two chosen sides are opposite, e.g. 0-1
            // and 2-3, all four points count 1, mostCenter stays null and l_2 is thrown below.
            if (count == 2) {
                mostCenter = point;
            }
            else if (opposite1 == null) {
                opposite1 = point;
            }
            else {
                opposite2 = point;
            }
        }
        if (opposite1 == null || mostCenter == null || opposite2 == null) {
            throw l_2.a();
        }

        s_2[] sortedPoints = new s_2[]{opposite1, mostCenter, opposite2};
        // s_2.d reorders the three points in place, and the roles below come only from array
        // position after that call.
        s_2.d(sortedPoints);
        s_2 centerPoint = sortedPoints[0];
        s_2 bottomLeft = sortedPoints[1];
        s_2 opposite = sortedPoints[2];

        // The fourth corner is the one that lies on neither side
        s_2 corner = patternInfo0;
        // The table then holds exactly the three points on the two chosen sides, so the one of the
        // four it lacks is the fourth corner; patternInfo3 is taken when the first three are all
        // present.
        if (table.containsKey(corner)) {
            if (!table.containsKey(patternInfo1)) {
                corner = patternInfo1;
            } else if (!table.containsKey(patternInfo2)) {
                corner = patternInfo2;
            } else {
                corner = patternInfo3;
            }
        }

        int transitionsX = transitionsBetween(opposite, corner).getTransitions();
        int transitionsY = transitionsBetween(centerPoint, corner).getTransitions();

        // Round up to an even count and add the two border modules
        if ((transitionsX & 0x01) == 1) {
            transitionsX++;
        }
        transitionsX += 2;

        if ((transitionsY & 0x01) == 1) {
            transitionsY++;
        }
        transitionsY += 2;

        b_2 bits;
        // Square means each count is under 7/4 of the other. For 16 and 12, 64 < 84 and 48 < 112
        // hold; for 32 and 12, 128 is not under 84, so the rectangular branch runs.
        if (transitionsX * 4 < transitionsY * 7 && transitionsY * 4 < transitionsX * 7) {
            // Nearly square symbol
            int length = Math.min(transitionsY, transitionsX);

            // Both sides divide by the smaller count. c1 moves corner further along the offset
            // from opposite to corner, scaled by moduleWidth over norm; c2 does the same along the
            // offset from centerPoint, scaled by moduleHeight.
            float moduleWidth = v_2.x(s_2.a(bottomLeft, centerPoint)) / (float) length;
            int norm = v_2.x(s_2.a(opposite, corner));
            float xDiff = (corner.b() - opposite.b()) / norm;
            float yDiff = (corner.c() - opposite.c()) / norm;
            s_2 c1 = new s_2(corner.b() + xDiff * moduleWidth, corner.c() + moduleWidth * yDiff);

            float moduleHeight = v_2.x(s_2.a(bottomLeft, opposite)) / (float) length;
            int norm2 = v_2.x(s_2.a(centerPoint, corner));
            float xDiff2 = (corner.b() - centerPoint.b()) / norm2;
            float yDiff2 = (corner.c() - centerPoint.c()) / norm2;
            s_2 c2 = new s_2(corner.b() + xDiff2 * moduleHeight, corner.c() + moduleHeight * yDiff2);

            // Prefer the candidate whose two sides have the most similar transition counts
            if (!isInsideImage(c1)) {
                if (!isInsideImage(c2)) {
                    c2 = null;
                }
            } else if (!isInsideImage(c2)
                    || Math.abs(transitionsBetween(opposite, c1).getTransitions()
                            - transitionsBetween(centerPoint, c1).getTransitions())
                    <= Math.abs(transitionsBetween(opposite, c2).getTransitions()
                            - transitionsBetween(centerPoint, c2).getTransitions())) {
                c2 = c1;
            }
            if (c2 != null) {
                corner = c2;
            }

            // One is added to the larger count and the sum is rounded up to even: a maximum of 13
            // gives 14, and a maximum of 14 gives 16.
            int dimension = 1 + Math.max(transitionsBetween(opposite, corner).getTransitions(),
                    transitionsBetween(centerPoint, corner).getTransitions());
            if ((dimension & 0x01) == 1) {
                dimension++;
            }
            // This maps opposite to topLeft, bottomLeft to bottomLeft, centerPoint to bottomRight
            // and corner to topRight.
            bits = sampleGrid(image,
                    opposite,
                    bottomLeft,
                    centerPoint,
                    corner,
                    dimension,
                    dimension);
        } else {
            // Rectangular symbol
            float moduleWidth = (float) v_2.x(s_2.a(bottomLeft, centerPoint)) / transitionsX;
            int norm = v_2.x(s_2.a(opposite, corner));
            float xDiff = (corner.b() - opposite.b()) / norm;
            float yDiff = (corner.c() - opposite.c()) / norm;
            s_2 c1 = new s_2(corner.b() + xDiff * moduleWidth, corner.c() + moduleWidth * yDiff);

            // Each side divides by its own count here: transitionsX for moduleWidth and
            // transitionsY for moduleHeight. The square branch uses the smaller count for both.
            float moduleHeight = (float) v_2.x(s_2.a(bottomLeft, opposite)) / transitionsY;
            int norm2 = v_2.x(s_2.a(centerPoint, corner));
            float xDiff2 = (corner.b() - centerPoint.b()) / norm2;
            float yDiff2 = (corner.c() - centerPoint.c()) / norm2;
            s_2 c2 = new s_2(corner.b() + xDiff2 * moduleHeight, corner.c() + moduleHeight * yDiff2);

            // Prefer the candidate that best matches the expected dimensions
            if (!isInsideImage(c1)) {
                if (!isInsideImage(c2)) {
                    c1 = null;
                } else {
                    c1 = c2;
                }
            } else if (isInsideImage(c2)) {
                int difference1 = Math.abs(transitionsX - transitionsBetween(opposite, c1).getTransitions())
                        + Math.abs(transitionsY - transitionsBetween(centerPoint, c1).getTransitions());
                int difference2 = Math.abs(transitionsX - transitionsBetween(opposite, c2).getTransitions())
                        + Math.abs(transitionsY - transitionsBetween(centerPoint, c2).getTransitions());
                if (difference1 > difference2) {
                    c1 = c2;
                }
            }
            if (c1 != null) {
                corner = c1;
            }

            int dimensionTop = transitionsBetween(opposite, corner).getTransitions();
            int dimensionRight = transitionsBetween(centerPoint, corner).getTransitions();
            // Each side is rounded up to even on its own, without the extra one added in the
            // square branch: 17 becomes 18 and 18 stays 18.
            if ((dimensionTop & 0x01) == 1) {
                dimensionTop++;
            }
            if ((dimensionRight & 0x01) == 1) {
                dimensionRight++;
            }
            bits = sampleGrid(image,
                    opposite,
                    bottomLeft,
                    centerPoint,
                    corner,
                    dimensionTop,
                    dimensionRight);
        }

        // The points are returned in the same order as the sampleGrid arguments: opposite,
        // bottomLeft, centerPoint, corner.
        return new g_2(bits, new s_2[]{
                opposite, bottomLeft, centerPoint, corner});
    }

    /**
     * A raw Comparator, so both arguments are cast to TransitionPair. Subtraction cannot overflow
     * because counts are non-negative and bounded by the walk length.
     */
    private static final class TransitionComparator implements Serializable, Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            TransitionPair left = (TransitionPair) o1;
            TransitionPair right = (TransitionPair) o2;
            return left.getTransitions() - right.getTransitions();
        }
    }

    /**
     * Immutable record of one measured side: its two endpoints and the colour changes between
     * them. toString prints them as from/to/count.
     */
    private static final class TransitionPair {

        private final s_2 from;
        private final s_2 to;
        private final int transitions;

        TransitionPair(s_2 from, s_2 to, int transitions) {
            this.from = from;
            this.to = to;
            this.transitions = transitions;
        }

        s_2 getFrom() {
            return from;
        }

        s_2 getTo() {
            return to;
        }

        int getTransitions() {
            return transitions;
        }

        @Override
        public String toString() {
            return from + "/" + to + '/' + transitions;
        }
    }

}
