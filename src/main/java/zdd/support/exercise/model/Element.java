/*
 * One content item: type, text or image source, laid-out size, text size, colour, style codes and
 * a random UUID.
 */
package zdd.support.exercise.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Element {
    public String type;
    public String value;
    public int width;
    public int height;
    public int size;
    public String color = "#000000";
    public List<Integer> style = new ArrayList<>();
    public String id = UUID.randomUUID().toString();
}
