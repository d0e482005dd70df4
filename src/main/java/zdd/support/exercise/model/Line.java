/*
 * One laid-out row of elements, with its width, its tallest height and an indent flag.
 */
package zdd.support.exercise.model;

import java.util.ArrayList;
import java.util.List;

public class Line {
    public List<Element> elements = new ArrayList<>();
    public int width;
    public int height;
    public boolean retraction = false;
}
