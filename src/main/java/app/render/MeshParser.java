/*
 * Reads mesh JSON whose "xyz" array holds flat x, y, z triples, and gathers the coordinates of
 * selected vertices into a LandmarkIndices with matching index and weight arrays. parseMesh takes
 * the selection and weights from "basis", a list of [index, weight] pairs. parseMeshSubset takes
 * its indices from the caller and gives every weight 1.0.
 */
package app.render;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MeshParser {

    public static LandmarkIndices parseMesh(String json) {
        try {
            JSONObject root = new JSONObject(json);
            JSONArray xyz = root.getJSONArray("xyz");
            JSONArray basis = root.getJSONArray("basis");
            int count = basis.length();
            int[] indices = new int[count];
            double[] weights = new double[count];
            double[] vertices = new double[3 * count];
            for (int i = 0; i < count; i++) {
                JSONArray entry = basis.getJSONArray(i);
                indices[i] = entry.getInt(0);
                weights[i] = entry.getDouble(1);
                int idx = indices[i];
                // Vertex idx occupies xyz[idx*3] to xyz[idx*3+2], so index 5 reads positions 15,
                // 16 and 17. A missing key or an out-of-range position makes org.json throw
                // JSONException.
                vertices[i * 3] = xyz.getDouble(idx * 3);
                vertices[i * 3 + 1] = xyz.getDouble(idx * 3 + 1);
                vertices[i * 3 + 2] = xyz.getDouble(idx * 3 + 2);
            }
            return new LandmarkIndices(indices, weights, vertices);
        } catch (Throwable thrown) {
            // Every failure, JSONException included, leaves parseMesh unchecked, so it needs no
            // throws clause, unlike parseMeshSubset.
            throw rethrow(thrown);
        }
    }

    public static LandmarkIndices parseMeshSubset(String json, int[] indices) throws JSONException {
        JSONArray xyz = new JSONObject(json).getJSONArray("xyz");
        double[] vertices = new double[3 * indices.length];
        for (int i = 0; i < indices.length; i++) {
            vertices[i * 3] = xyz.getDouble(indices[i] * 3);
            vertices[i * 3 + 1] = xyz.getDouble(indices[i] * 3 + 1);
            vertices[i * 3 + 2] = xyz.getDouble(indices[i] * 3 + 2);
        }

        double[] weights = new double[indices.length];
        for (int i = 0; i < indices.length; i++) {
            weights[i] = 1.0;
        }

        return new LandmarkIndices(indices, weights, vertices);
    }

    // Rethrows any throwable unchecked, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
