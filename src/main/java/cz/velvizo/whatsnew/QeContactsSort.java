package cz.velvizo.whatsnew;

//Enumerator that lists possible criterion for sorting contacts.
public enum QeContactsSort {
    /**
     * The numeric value is fixed in the constructor and does not depend on ordinal order.
     */
    Alphabet(0), LastInteraction(1);

    protected int fValue;

    private QeContactsSort(int value) {
        this.fValue = value;
    }

    public int getValue() {
        return fValue;
    }
}
