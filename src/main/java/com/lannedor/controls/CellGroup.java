/*
 * Keeps half current as children are added. An odd count rounds down, so 25 cells give half 12.
 */
package com.lannedor.controls;

import com.lannedor.scene.Group;
import com.lannedor.scene.Node;

/** A grid of cells of two halves; half is the number of cells in each. */
public class CellGroup extends Group {
    public int half;

    @Override
    public void addChild(Node child) {
        super.addChild(child);
        this.half = getChildCount() / 2;
    }

    public Cell getCell(int index) {
        // Every child must be a Cell, or the cast fails.
        return (Cell) getChild(index);
    }
}
