/*
 * Builds per-instance animation state from a ModelData by walking model.joints three times in the
 * constructor. The first pass creates an ItemNode for every mesh of each joint that has a polygon.
 * The second pass sizes per-joint pose and matrix arrays, copies any joint offsets into pose, and
 * gives each joint with weights a contiguous slice of the shared weight arrays. The third pass
 * fills those slices and maps each weight's tag to a blend shape slot. All passes count stateIndex
 * in the iteration order of model.joints, so every per-joint array is indexed by that position.
 */
package app.render;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AnimNode {
    public final ModelData model;
    public final double[] translation;
    public final double scale;
    public final double[] rotation;
    public final int index;
    public final boolean enabled;
    public double[] weights;
    public final ArrayList nodes;
    public final int nodeCount;
    public final double[] pose;
    public final double[] poseBuffer;
    public final boolean[] hasPose;
    public final double[] tmp16;
    public final double[] worldMatrices;
    public final double[] localMatrices;
    public final int[] weightOffsets;
    public final int[] weightCounts;
    public final double[] scratch;
    public final double[] weightValues;
    public final double[] weightScratch;
    public final int[] weightIndices;
    public final boolean hasWeightTags;

    public AnimNode(ModelData model, double[] translation, double scale, double[] rotation, int index, boolean enabled) {
        this.model = model;
        this.translation = translation;
        this.scale = scale;
        this.rotation = rotation;
        this.index = index;
        this.enabled = enabled;
        // weights starts as the result of ItemSolver.composeTransform over the constructor's
        // translation, scale and rotation, given a new 3-element array; unlike the other fields it
        // is not final.
        this.weights = ItemSolver.composeTransform(translation, scale, rotation, new double[3]);
        ArrayList itemList = new ArrayList<>();
        Iterator jointIter = model.joints.iterator();
        boolean hasTag = false;
        int stateIndex = 0;
        while (jointIter.hasNext()) {
            int nextIndex = stateIndex + 1;
            JointBinding joint = (JointBinding) jointIter.next();
            // stride is an index into model.polygons; a negative value means the joint has no
            // polygon, so it yields no ItemNode here and no weight slice in the second pass.
            int polygonIndex = joint.stride;
            if (polygonIndex >= 0) {
                ArrayList meshes = ((Polygon) model.polygons.get(polygonIndex)).vertices;
                int meshCount = meshes.size();
                int meshIndex = 0;
                while (meshIndex < meshCount) {
                    Object element = meshes.get(meshIndex);
                    meshIndex++;
                    ItemMesh mesh = (ItemMesh) element;
                    // The first argument is the joint's position in model.joints, so every mesh of
                    // one joint shares it; the second is joint.count only for meshes with skin
                    // data, otherwise -1.
                    itemList.add(new ItemNode(stateIndex, mesh.skinData != null ? joint.count : -1, mesh));
                }
            }
            stateIndex = nextIndex;
        }
        this.nodes = itemList;
        this.nodeCount = this.model.joints.size();
        // Each joint gets a 10-double slot in pose and poseBuffer, starting at index*10; for
        // example 3 joints give 30 doubles and joint 2 starts at 20.
        int poseLength = this.nodeCount * 10;
        this.pose = new double[poseLength];
        this.poseBuffer = new double[poseLength];
        this.hasPose = new boolean[this.nodeCount];
        this.tmp16 = new double[16];
        // Each joint gets 16 doubles, one 4x4 matrix, in worldMatrices and localMatrices, starting
        // at index*16.
        int matrixLength = this.nodeCount * 16;
        this.worldMatrices = new double[matrixLength];
        this.localMatrices = new double[matrixLength];
        int[] offsets = new int[this.nodeCount];
        for (int offsetIndex = 0; offsetIndex < this.nodeCount; offsetIndex++) {
            // -1 marks a joint with no weight slice; the third pass tests weightOffsets >= 0 to
            // skip such joints.
            offsets[offsetIndex] = -1;
        }
        this.weightOffsets = offsets;
        this.weightCounts = new int[this.nodeCount];
        this.scratch = new double[16];
        Iterator jointIter2 = this.model.joints.iterator();
        int totalWeights = 0;
        stateIndex = 0;
        while (jointIter2.hasNext()) {
            int nextIndex = stateIndex + 1;
            JointBinding joint2 = (JointBinding) jointIter2.next();
            double[] jointPose = joint2.offsets;
            if (jointPose != null) {
                // Exactly 10 values are copied, so a non-null offsets array must hold at least 10;
                // hasPose records which joints received a pose.
                System.arraycopy(jointPose, 0, this.pose, stateIndex * 10, 10);
                this.hasPose[stateIndex] = true;
            }
            int polygonIndex = joint2.stride;
            int weightCount2;
            if (polygonIndex >= 0) {
                weightCount2 = ((Polygon) this.model.polygons.get(polygonIndex)).count;
            } else {
                weightCount2 = 0;
            }
            // Only joints whose polygon has a positive count take a slice. Example: counts 2, 0, 3
            // give offsets 0, -1, 2, counts 2, 0, 3 and totalWeights 5.
            if (weightCount2 > 0) {
                this.weightOffsets[stateIndex] = totalWeights;
                this.weightCounts[stateIndex] = weightCount2;
                totalWeights += weightCount2;
            }
            stateIndex = nextIndex;
        }
        this.weightValues = new double[totalWeights];
        this.weightScratch = new double[totalWeights];
        int[] indices = new int[totalWeights];
        // Every weight starts unmapped at -1 until the third pass looks up its tag.
        for (int weightIndex = 0; weightIndex < totalWeights; weightIndex++) {
            indices[weightIndex] = -1;
        }
        this.weightIndices = indices;
        Iterator jointIter3 = this.model.joints.iterator();
        stateIndex = 0;
        while (jointIter3.hasNext()) {
            int nextIndex = stateIndex + 1;
            JointBinding joint3 = (JointBinding) jointIter3.next();
            if (this.weightOffsets[stateIndex] >= 0) {
                Polygon polygon = (Polygon) this.model.polygons.get(joint3.stride);
                double[] bindPose = joint3.bindPose;
                // The joint's own bindPose takes precedence and polygon.weights is the fallback;
                // whichever is used must hold at least polygon.count values.
                if (bindPose == null) {
                    bindPose = polygon.weights;
                }
                // When tags is non-empty it must have at least polygon.count entries; indexOf also
                // returns -1 for a tag not in blendshapeNames.
                List tags = (List) polygon.tags;
                System.arraycopy(bindPose, 0, this.weightValues, this.weightOffsets[stateIndex], polygon.count);
                int count = polygon.count;
                for (int tagIndex = 0; tagIndex < count; tagIndex++) {
                    // Unnamed weights keep -1; named ones map to their blend shape slot
                    this.weightIndices[this.weightOffsets[stateIndex] + tagIndex] =
                            !tags.isEmpty() ? ItemSolver.blendshapeNames.indexOf(tags.get(tagIndex)) : -1;
                }
            }
            stateIndex = nextIndex;
        }
        // hasWeightTags ends true as soon as one weight maps to a blend shape slot, and stays
        // false when no joint has weights.
        for (int idx : this.weightIndices) {
            if (idx >= 0) {
                hasTag = true;
                break;
            }
        }
        this.hasWeightTags = hasTag;
    }
}
