package com.selsavio.pmta.api.accounter;

import java.util.Map;

/**
 * Interface used by any class that will process the streams parsed from an
 * accounting file
 *
 * XML grammar is as follows:
 *
 * accounting-stream     ::= beginStructure 
 *                           (field* structure)
 *                           endStructure
 *
 * fields                ::= beginStructure
 *                           (setField)
 *                           endStructure
 * setField              ::= [attributes] data
 *
 * structure             ::= beginStructure
 *                           (field | structure)*
 *                           endStructure
 */
public interface AccountingProcessor {

  /**
   * Start a new structure within the document. The implementor must
   * keep track of the open structures.
   *
   * @param elementName A string with the name of the element
   * @param attributes  A Map (keys are Strings) with the attributes 
   *                      on the element
   */
  public void beginStructure(String elementName, Map attributes);

  /**
   * End a structure within the document. 
   *
   * @param closesElementName A string with the name of the element
   */
  public void endStructure(String closesElementName);

  /**
   * Process a field within the body of the document. 
   *
   * @param elementName A string with the name of the element
   * @param attributes  A Map (keys are Strings) with the attributes 
   *                      on the element
   * @param value       A String with the value of the field
   */
  public void processField(String elementName, Map attributes, String value);

}
