/*
 * Stand-in for the server framework's metadata class: the generator that gives a column its
 * unique values, read from a data dictionary's uniquevalue-generation element.
 */
package com.adventnet.db.persistence.metadata;

public class UniqueValueGeneration {

    private final String generatorName;

    public UniqueValueGeneration(String generatorName) {
        this.generatorName = generatorName;
    }

    public String getGeneratorName() {
        return generatorName;
    }
}
