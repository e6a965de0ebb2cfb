package com.fentatix.integration.client.customstep.tools.document;

/**
 * Document metadata.
 */
public interface DocumentInfo
{

    /**
     * Get the name of the entity who created the document.
     * 
     * @return the name of the entity who created the document
     */
    String getAuthor();

    /**
     * Get the name of the creator of the document.
     * 
     * @return the name of the creator of the document
     */
    String getCreator();

    /**
     * Get the name of the document.
     * 
     * @return the name of the document
     */
    String getName();

    /**
     * Get the subject of the document.
     * 
     * @return the subject of the document
     */
    String getSubject();

    /**
     * Get the title of the document.
     * 
     * @return the title of the document
     */
    String getTitle();
}
