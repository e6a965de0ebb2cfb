package com.fentatix.integration.client.customstep.csv;

import com.fentatix.ws.integration.client.GlobalConfig;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This is the post-processing step to apply a decoding file on a specific
 * column in a CSV file.
 */
public class DecodePostStep
  extends BaseTransformPostStep
{
  private static final String EMPTY_STRING = "";
  
  {
    registerParameterName("mappingFile");
    registerParameterName("isDefaultEmpty");
    registerParameterName("caseSensitive");
  }
  
  private Map mapping;
  private boolean isDefaultEmpty = true;
  private boolean caseSensitive = false;

  protected Map getMapping() {
    return mapping;
  }

  /**
   * Sets the mapping to use.
   * 
   * @param mapping
   */
  protected void setMapping(Map mapping) {
    this.mapping = mapping;
  }

  public boolean isDefaultEmpty() {
    return isDefaultEmpty;
  }

  /**
   * Sets whether a missing key will translate to an empty string or just
   * keep the current value.
   * 
   * @param isDefaultEmpty
   */
  public void setDefaultEmpty(boolean isDefaultEmpty) {
    this.isDefaultEmpty = isDefaultEmpty;
  }

  public boolean isCaseSensitive() {
    return caseSensitive;
  }

  public void setCaseSensitive(boolean caseSensitive) {
    this.caseSensitive = caseSensitive;
  }

  public String getIdentifier() {
    return "DecodePostStep";
  }

  public String getDescription() {
    return "Post-processing step to apply a decode to a CSV column.";
  }

  public String getName() {
    return "DecodePostStep";
  }

  public void init(GlobalConfig config) {
    super.init(config);

    if (!isActive()) {
      return;
    }

    String mappingFile = parameters.getProperty("mappingFile");
    if (StringUtils.isBlank(mappingFile)) {
      throw new IllegalArgumentException("The 'mappingFile' parameter is mandatory.");
    }
    // Both flags fall back to their defaults when absent. Any text other than "true" (in any case)
    // reads as false.
    isDefaultEmpty = Boolean.valueOf(parameters.getProperty("isDefaultEmpty", "true"));
    caseSensitive = Boolean.valueOf(parameters.getProperty("caseSensitive", "false"));

    try {
      // Load the mapping only if the step is active.
      if (isActive()) {
        mapping = loadMapping(mappingFile);
      }
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Loads the "key=value" lines of the mapping file.
   * 
   * @param file
   * @return the mapping of keys to values
   * @throws IOException 
   */
  private Map loadMapping(String file)
    throws IOException
  {
    BufferedReader in = null;
    // A later line with the same trimmed key replaces the earlier one.
    Map mapping = new Hashtable();

    try {
      in = new BufferedReader(new InputStreamReader(new FileInputStream(file), getEncoding()));
      String line;
      while ((line = in.readLine()) != null) {
        // Do not process if there is no equal in the line
        if (line.indexOf("=") < 0) {
          // Lines without "=" are ignored, so blank lines need no special handling.
          continue;
        }

        // String.split drops trailing empty strings, so "key=" yields one element and maps to an
        // empty value. "a=b=c" yields three elements and keeps everything after the first "=",
        // giving "b=c".
        String[] split = line.split("=");
        if (split.length == 1) {
          // Empty value after the character but still a value to transform
          mapping.put(split[0].trim(), EMPTY_STRING);
        }
        else if (split.length == 2) {
          mapping.put(split[0].trim(), split[1].trim());
        }
        else {
          // Pattern is "key=value=other=values" i.e. multiple "=" in the value
          mapping.put(split[0].trim(), line.substring(line.indexOf("=")+1).trim());
        }
      }
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
    finally {
      if (in != null) {
        in.close();
      }
    }

    return mapping;
  }

  /**
   * Transforms the value
   * 
   * @param value
   * @return the transformed value. Empty if there is no match and defaultEmpty is true.
   */
  protected String transform(String value) {
    Object mappedValue = null;
    // Keys are scanned one by one so case-insensitive matching is possible. Hashtable iteration
    // order is unspecified, so when two keys differ only by case, which one wins is not defined.
    // The input value is not trimmed before comparing.
    Iterator iter = mapping.keySet().iterator();
    while (iter.hasNext()) {
      String key = (String) iter.next();
      boolean equals = false;
      
      // Use case sensitive or not for the comparison
      if (caseSensitive) {
        equals = key.equals(value);
      }
      else {
        equals = key.equalsIgnoreCase(value);
      }
      
      if (equals) {
        // Found a match
        mappedValue = mapping.get(key);
        break;
      }
    }

    // With no match the result is an empty string by default, or the unchanged input when
    // isDefaultEmpty is false. A key mapped to an empty value yields empty either way.
    if (mappedValue != null) {
      return mappedValue.toString();
    }
    else if (isDefaultEmpty) {
      return "";
    }
    else {
      return value;
    }
  }
}
