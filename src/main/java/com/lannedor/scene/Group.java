/*
 * A Node that owns an ordered list of children. addChild sets each child's parent, so the child's
 * transform and colour chain through this group. update and draw visit children in list order, so
 * later children draw over earlier ones.
 */
package com.lannedor.scene;

import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.math.Matrix4;

import java.util.ArrayList;

/** A node holding child nodes placed in its own space; it updates and draws them in order. */
public class Group extends Node {
    public final ArrayList<Node> children = new ArrayList<Node>();

    public void addChild(Node child) {
        child.parent = this;
        this.children.add(child);
    }

    public Node getChild(int index) {
        return this.children.get(index);
    }

    public int getChildCount() {
        return this.children.size();
    }

    /** Moves a child to the end of the draw order, so it draws over its siblings. */
    public void bringToFront(Node child) {
        // Does nothing when the child is not in the list.
        if (this.children.remove(child)) this.children.add(child);
    }

    @Override
    public void update(float delta) {
        for (int i = 0; i < this.children.size(); i++) this.children.get(i).update(delta);
    }

    @Override
    protected void draw(SceneBatch batch, Environment environment, Matrix4 world) {
        // Each child builds its own transform from the parent chain, so the world matrix passed in
        // is not used here.
        for (int i = 0; i < this.children.size(); i++) this.children.get(i).render(batch, environment);
    }
}
