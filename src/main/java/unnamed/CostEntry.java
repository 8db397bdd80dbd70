/*
 * Wraps a text item keyed by PointerInput.formatKeys(kind, source) with the given string id.
 */
package unnamed;

public final class CostEntry extends TextItem {
	
    public CostEntry(int kind, int source, int strid) {
        super(PointerInput.formatKeys(kind, source), strid);
    }
}
