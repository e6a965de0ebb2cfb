package com.fentatix.integration.client.customstep.csv;

import com.fentatix.ws.integration.client.GlobalConfig;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * This step will apply a digest algorithm on a field of a CSV file.
 */
public class DigestPostStep
  extends BaseTransformPostStep
{
  // Algorithms
  public static final String MD5 = "MD5";
  public static final String SHA_1 = "SHA-1";

  {
    registerParameterName("algorithm");
  }

  /**
   * MD5 is used when no algorithm parameter is given.
   */
  private String algorithm = MD5;

  public String getAlgorithm() {
    return algorithm;
  }

  /**
   * Sets the algorithm to use for the digest.
   * 
   * @param algorithm
   */
  public void setAlgorithm(String algorithm) {
    this.algorithm = algorithm;
  }

  public String getIdentifier() {
    return "DigestPostStep";
  }

  public String getDescription() {
    return "Post-processing step to apply a digest algorithm to a CSV column.";
  }

  public String getName() {
    return "DigestPostStep";
  }

  public void init(GlobalConfig config) {
    super.init(config);

    if (!isActive()) {
      return;
    }

    // Load the algorithm
    algorithm = parameters.getProperty("algorithm", algorithm);
  }

  protected String transform(String value) {
    // Apply the digest based on the selected algorithm.
    if (MD5.equals(algorithm)) {
      // Returns 32 lowercase hex characters; the SHA-1 branch returns 40.
      return DigestUtils.md5Hex(value);
    }
    else if (SHA_1.equals(algorithm)) {
      return DigestUtils.shaHex(value);
    }

    // Names must match exactly, so "md5" or "SHA1" are rejected. The failure only happens when the
    // first value is transformed, not during init.
    throw new RuntimeException("Unsupported digest algorithm: " + algorithm + ".");
  }

}
