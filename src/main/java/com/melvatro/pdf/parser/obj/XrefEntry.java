/*
 * Holds one object's identity twice: objectNumber and generation as read from the source, and
 * number and outGeneration assigned for output through setNumber. toString renders the output pair
 * for indirect references.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.ObjectStore;

/**
 * The key of an object in its store and its xref row: number and generation in the source, the
 * offset (or object stream number for a compressed entry), and the number given on output.
 */
public class XrefEntry {
    public int objectNumber;
    public int generation;
    public int offset;
    public boolean free;
    public boolean uncompressed;
    public boolean generated;
    public boolean used;
    public int number;
    public int outGeneration;
    public ObjectStore document;

    /**
     * Leaves number and outGeneration at 0, so toString gives "0 0" until setNumber runs.
     */
    public XrefEntry(int objectNumber, int generation, ObjectStore document) {
        this.objectNumber = objectNumber;
        this.generation = generation;
        this.document = document;
    }

    public void setNumber(int number, int generation) {
        this.number = number;
        this.outGeneration = generation;
    }

    /** The output number and generation as written before "obj" and "R". */
    @Override
    public String toString() {
        // After setNumber(12, 0) this yields "12 0".
        return number + " " + outGeneration;
    }
}
