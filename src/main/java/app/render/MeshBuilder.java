/*
 * Builds, once, the vertex weights and draw ranges for nine face-overlay regions. buildMesh
 * returns at once when regions is already set. Otherwise it lays out consecutive vertex ranges,
 * some sized from FaceRegions' under-eye arrays, and records each as a MeshDraw with primitive
 * type, name, first vertex and count. It also fills an array of six floats per vertex whose last
 * four floats are weights; this method leaves the first two floats of each vertex at zero.
 */
package app.render;

import android.opengl.GLES20;

import java.util.ArrayList;

public final class MeshBuilder {
    public final float[] tmpA = new float[2];
    public final float[] tmpB = new float[2];
    public float[] vertices;
    public ArrayList regions;

    // Each vertex spans six floats; this writes its last four (region weights).
    public static final void setVertex(float[] buf, int index, float a, float b, float c, float d) {
        buf[index * 6 + 2] = a;
        buf[index * 6 + 3] = b;
        buf[index * 6 + 4] = c;
        buf[index * 6 + 5] = d;
    }

    public final void buildMesh() {
        if (this.regions != null) {
            return;
        }

        int underEyeRight = FaceRegions.UNDER_EYE_RIGHT.length;
        int underEyeLeft = FaceRegions.UNDER_EYE_LEFT.length;
        // With FaceRegions' 9 indices per under-eye side, underEyeL starts at 102 and eyeBrightR at 120.
        ArrayList<MeshDraw> regions = new ArrayList<>(8);

        // Ranges follow one another without gaps: the lips take vertices 0 to 83, the under-eye
        // ranges start at 84, and everything after them is offset from eyeBrightRightStart.
        regions.add(new MeshDraw(GLES20.GL_TRIANGLE_STRIP, "lipTintFlat", 0, 42));
        regions.add(new MeshDraw(GLES20.GL_TRIANGLE_STRIP, "lipTintFeather", 42, 42));
        int underEyeRightSpan = underEyeRight * 2;
        int underEyeLeftStart = underEyeRightSpan + 84;
        regions.add(new MeshDraw(GLES20.GL_TRIANGLE_STRIP, "underEyeR", 84, underEyeRightSpan));
        int underEyeLeftSpan = underEyeLeft * 2;
        int eyeBrightRightStart = underEyeLeftStart + underEyeLeftSpan;
        regions.add(new MeshDraw(GLES20.GL_TRIANGLE_STRIP, "underEyeL", underEyeLeftStart, underEyeLeftSpan));
        int eyeBrightLeftStart = eyeBrightRightStart + 34;
        regions.add(new MeshDraw(GLES20.GL_TRIANGLE_STRIP, "eyeBrightR", eyeBrightRightStart, 34));
        int teethFlatStart = eyeBrightRightStart + 68;
        regions.add(new MeshDraw(GLES20.GL_TRIANGLE_STRIP, "eyeBrightL", eyeBrightLeftStart, 34));
        int teethFeatherStart = eyeBrightRightStart + 90;
        regions.add(new MeshDraw(GLES20.GL_TRIANGLE_FAN, "teethFlat", teethFlatStart, 22));
        int seamStart = eyeBrightRightStart + 132;
        regions.add(new MeshDraw(GLES20.GL_TRIANGLE_STRIP, "teethFeather", teethFeatherStart, 42));
        regions.add(new MeshDraw(GLES20.GL_TRIANGLE_FAN, "lipTintSeam", seamStart, 22));
        // The array ends with the lipTintSeam range, after 68 eye-bright, 22 teeth-fan and 42
        // teeth-strip vertices; with 9 indices per side that is 274 vertices, or 1644 floats.
        float[] vertices = new float[(eyeBrightRightStart + 154) * 6];

        int i = 0;
        int index = 0;
        // The check comes after the writes, so the loop runs 21 times and fills lipTintFlat's 42
        // vertices in pairs, with the second weight set on both.
        while (true) {
            setVertex(vertices, index, 0.0f, 1.0f, 0.0f, 0.0f);
            setVertex(vertices, index + 1, 0.0f, 1.0f, 0.0f, 0.0f);
            index += 2;
            if (i == 20) {
                break;
            }
            i++;
        }

        int featherStart = 42;
        i = 0;
        // Feather strips alternate a weighted vertex with one whose weights are all zero.
        while (true) {
            setVertex(vertices, featherStart, 0.0f, 1.0f, 0.0f, 0.0f);
            setVertex(vertices, featherStart + 1, 0.0f, 0.0f, 0.0f, 0.0f);
            featherStart += 2;
            if (i == 20) {
                break;
            }
            i++;
        }

        int eyeR = 84;
        for (i = 0; i < underEyeRight; i++) {
            setVertex(vertices, eyeR, 0.0f, 0.0f, 0.0f, 1.0f);
            setVertex(vertices, eyeR + 1, 0.0f, 0.0f, 0.0f, 0.0f);
            eyeR += 2;
        }

        for (i = 0; i < underEyeLeft; i++) {
            setVertex(vertices, underEyeLeftStart, 0.0f, 0.0f, 0.0f, 1.0f);
            setVertex(vertices, underEyeLeftStart + 1, 0.0f, 0.0f, 0.0f, 0.0f);
            underEyeLeftStart += 2;
        }

        // Seventeen pairs give each eye-bright range its 34 vertices, weighted in the third slot.
        for (i = 0; i < 17; i++) {
            setVertex(vertices, eyeBrightRightStart, 0.0f, 0.0f, 1.0f, 0.0f);
            setVertex(vertices, eyeBrightRightStart + 1, 0.0f, 0.0f, 0.0f, 0.0f);
            eyeBrightRightStart += 2;
        }

        for (i = 0; i < 17; i++) {
            setVertex(vertices, eyeBrightLeftStart, 0.0f, 0.0f, 1.0f, 0.0f);
            setVertex(vertices, eyeBrightLeftStart + 1, 0.0f, 0.0f, 0.0f, 0.0f);
            eyeBrightLeftStart += 2;
        }

        // This reset matters: the teeth feather loop below needs i to start at 0 to run 21 times,
        // and the loop above left it at 17.
        i = 0;
        // The fan is a center, 20 rim vertices and one closing vertex, 22 in all, each fully
        // weighted in the first slot.
        setVertex(vertices, teethFlatStart, 1.0f, 0.0f, 0.0f, 0.0f);
        int teethIndex = teethFlatStart + 1;

        for (int k = 0; k < 20; k++) {
            setVertex(vertices, teethIndex, 1.0f, 0.0f, 0.0f, 0.0f);
            teethIndex++;
        }

        setVertex(vertices, teethIndex, 1.0f, 0.0f, 0.0f, 0.0f);

        while (true) {
            setVertex(vertices, teethFeatherStart, 1.0f, 0.0f, 0.0f, 0.0f);
            setVertex(vertices, teethFeatherStart + 1, 0.0f, 0.0f, 0.0f, 0.0f);
            teethFeatherStart += 2;
            if (i == 20) {
                break;
            }
            i++;
        }

        // The seam fan's 22 vertices carry no weight at all.
        for (i = 0; i < 22; i++) {
            setVertex(vertices, seamStart + i, 0.0f, 0.0f, 0.0f, 0.0f);
        }

        // regions also serves as the built marker tested at the top of buildMesh.
        this.vertices = vertices;
        this.regions = regions;
    }
}
