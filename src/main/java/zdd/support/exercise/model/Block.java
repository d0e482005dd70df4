/*
 * A Block is one laid-out paragraph or title section: its lines, their summed height and the
 * widest line's width.
 */
package zdd.support.exercise.model;

import java.util.ArrayList;
import java.util.List;

public class Block {
    public List<Line> lines = new ArrayList<>();
    public int width;
    public int height;
    public boolean retraction = false;
    public boolean paragraph = false;
    public boolean title = false;
}
