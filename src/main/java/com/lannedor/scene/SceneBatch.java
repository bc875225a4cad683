/*
 * A ModelBatch that also queues text labels during a frame and draws them in end, after the models
 * are flushed, through a SpriteBatch using the same camera's combined matrix. drawText copies each
 * world matrix, because the caller may reuse its matrix before end. Both lists are emptied at
 * every end, so labels must be queued again each frame.
 */
package com.lannedor.scene;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.math.Matrix4;

import java.util.ArrayList;

/**
 * The scene's model batch: nodes add their models between begin and end, and text labels are drawn
 * after the models, with the same camera, by a sprite batch.
 */
public class SceneBatch extends ModelBatch {
    private final SpriteBatch textBatch = new SpriteBatch();
    private final ArrayList<TextLabel> labels = new ArrayList<TextLabel>();
    private final ArrayList<Matrix4> placements = new ArrayList<Matrix4>();

    /** Readies a frame; with clearDepth the depth buffer starts empty, so the scene draws over all. */
    public void prepare(boolean clearDepth) {
        if (clearDepth) Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
    }

    void drawText(TextLabel label, Matrix4 world) {
        this.labels.add(label);
        this.placements.add(new Matrix4(world));
    }

    @Override
    public void end() {
        // The camera is taken before super.end, which releases it.
        Camera camera = getCamera();
        super.end();
        this.textBatch.setProjectionMatrix(camera.combined);
        this.textBatch.begin();
        for (int i = 0; i < this.labels.size(); i++) this.labels.get(i).drawText(this.textBatch, this.placements.get(i));
        this.textBatch.end();
        this.labels.clear();
        this.placements.clear();
    }

    @Override
    public void dispose() {
        // Also frees the sprite batch this batch owns.
        this.textBatch.dispose();
        super.dispose();
    }
}
