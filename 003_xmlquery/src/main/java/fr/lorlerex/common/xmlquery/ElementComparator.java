package fr.lorlerex.common.xmlquery;

import java.util.Comparator;
import java.util.List;

import org.jdom2.Element;

/**
 * Ordonne des balises selon la position de leur nom dans une liste ; les balises absentes de la liste viennent
 * après les autres, dans leur ordre d'origine
 */
public class ElementComparator implements Comparator<Element> {

    private final List<String> orderedTagNames;

    public ElementComparator(List<String> pOrderedTagNames) {
        this.orderedTagNames = pOrderedTagNames;
    }

    @Override
    public int compare(Element pElement1, Element pElement2) {
        return Integer.compare(getRank(pElement1), getRank(pElement2));
    }

    private int getRank(Element pElement) {
        int rank = orderedTagNames.indexOf(pElement.getName());
        return rank == -1 ? Integer.MAX_VALUE : rank;
    }
}
