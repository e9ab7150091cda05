/*
 * Precomputes per-node buffers for a compiled timeline in three passes over its batches. The first
 * pass collects an IndexedEntry per morph target of each node with a morph set. The second sizes
 * the per-node arrays and lays each node's morph width out back to back in flat point arrays. The
 * third fills those point weights and their channel indices, and hasIndex then records whether any
 * point got an index.
 */
package app.render;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class PathGeometry {
    public final double[] coordinates;
    public final double radius;
    public final double[] center;
    public final int segments;
    public final boolean closed;
    public final double[] nodeInputs, nodeOutputs;
    public final boolean[] nodeFlags;
    public final double[] scratch = new double[16];
    public final double[] nodeWeights, nodeDeltas;
    public final int[] nodeStarts, nodeCounts;
    public final double[] tempWeights = new double[16];
    public final double[] pointWeights, pointDeltas;
    public final int[] pointIndices;
    public final boolean hasIndex;
    public final int nodeCount;
    public double[] transform;
    public final CompiledTimeline source;
    public final ArrayList edges;

    public PathGeometry(CompiledTimeline compiledTimeline, double[] pathCoordinates, double pathRadius, double[] pathCenter, int pathSegments, boolean pathClosed) {
        source = compiledTimeline;
        coordinates = pathCoordinates;
        radius = pathRadius;
        center = pathCenter;
        segments = pathSegments;
        closed = pathClosed;
        transform = GeometryUtil.computeTransform(pathCoordinates, pathRadius, pathCenter, new double[3]);
        ArrayList collected = new ArrayList();
        int nodeIndex = 0;
        for (Object item : compiledTimeline.batches) {
            SampleBatch node = (SampleBatch) item;
            // colCount holds a morph-set index here; a negative value means the node has no morph
            // set and adds no entries.
            int morphId = node.colCount;
            if (morphId >= 0) {
                for (Object target : ((MorphSet) compiledTimeline.morphSets.get(morphId)).targets) {
                    MorphData morph = (MorphData) target;
                    // Each entry records the node index, the node's depthCount (or -1 when the
                    // target has no binding) and the target itself. For example, node 2 with two
                    // targets adds two entries for index 2.
                    collected.add(new IndexedEntry(nodeIndex, morph.binding != null ? node.depthCount : -1, morph));
                }
            }
            // nodeIndex advances for every batch, morph or not, so it stays the batch's position
            // in the list.
            nodeIndex++;
        }
        edges = collected;
        nodeCount = compiledTimeline.batches.size();
        // Each node owns ten input and ten output values and sixteen weights and deltas, at offset
        // nodeIndex times that size.
        nodeInputs = new double[nodeCount * 10];
        nodeOutputs = new double[nodeCount * 10];
        nodeFlags = new boolean[nodeCount];
        nodeWeights = new double[nodeCount * 16];
        nodeDeltas = new double[nodeCount * 16];
        nodeStarts = new int[nodeCount];
        // -1 in nodeStarts marks a node with no point slots, which the third pass tests.
        java.util.Arrays.fill(nodeStarts, -1);
        nodeCounts = new int[nodeCount];
        int cursor = 0;
        nodeIndex = 0;
        for (Object item : compiledTimeline.batches) {
            SampleBatch node = (SampleBatch) item;
            double[] src = node.colValues;
            if (src != null) {
                // Ten values are copied, so a non-null colValues must hold at least ten. Nodes
                // without colValues keep zeros and a false flag.
                System.arraycopy(src, 0, nodeInputs, nodeIndex * 10, 10);
                nodeFlags[nodeIndex] = true;
            }
            int morphId = node.colCount;
            int width = morphId >= 0 ? ((MorphSet) compiledTimeline.morphSets.get(morphId)).width : 0;
            // For example, widths 3, 0 and 2 give starts 0, -1 and 3, counts 3, 0 and 2, and a
            // final cursor of 5.
            if (width > 0) {
                nodeStarts[nodeIndex] = cursor;
                nodeCounts[nodeIndex] = width;
                cursor += width;
            }
            nodeIndex++;
        }
        // cursor is now the total width, so the point arrays hold one slot per morph channel
        // across all nodes.
        pointWeights = new double[cursor];
        pointDeltas = new double[cursor];
        pointIndices = new int[cursor];
        // A point keeps -1 when its set has no channel names or indexOf does not find its name.
        java.util.Arrays.fill(pointIndices, -1);
        nodeIndex = 0;
        for (Object item : compiledTimeline.batches) {
            SampleBatch node = (SampleBatch) item;
            if (nodeStarts[nodeIndex] >= 0) {
                MorphSet entry = (MorphSet) compiledTimeline.morphSets.get(node.colCount);
                double[] raw = node.depthValues;
                // Without per-node depthValues the set's defaultWeights are used; either array
                // must hold at least width values.
                if (raw == null) raw = entry.defaultWeights;
                System.arraycopy(raw, 0, pointWeights, nodeStarts[nodeIndex], entry.width);
                for (int i = 0; i < entry.width; i++) {
                    Object names = entry.channels;
                    // An empty channel list gives -1 without calling get; otherwise the list must
                    // hold at least width names.
                    pointIndices[nodeStarts[nodeIndex] + i] = ((Collection) names).isEmpty() ? -1 : GeometryUtil.channelNames.indexOf(((List) names).get(i));
                }
            }
            nodeIndex++;
        }
        // hasIndex turns true at the first non-negative index; with no points at all it stays
        // false.
        boolean anyIndex = false;
        for (int index : pointIndices) {
            if (index >= 0) {
                anyIndex = true;
                break;
            }
        }
        hasIndex = anyIndex;
    }
}
