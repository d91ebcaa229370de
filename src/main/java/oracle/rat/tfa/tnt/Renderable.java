package oracle.rat.tfa.tnt;

/**
 * A message that can be printed as text, its label padded to a common width, or written as XML.
 */
public interface Renderable {

    public String render(int labelWidth);

    public int getLabelWidth();

    public String renderXML();
}
