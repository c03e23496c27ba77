/*
 * Scalar DC counterpart of PerFunctionAcResult: it holds one reference flow, one limit, and five
 * maps from exchange names or ADN element numbers to a single sensitivity value.
 * AdnOutputOrganizer writes into it, and each getter unboxes the stored value or yields 0.0 for a
 * key never added.
 */
package com.lanvelix.powsybl.hades2.sensitivity.adn;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class PerFunctionDcResult {
  /**
   * Both start as NaN, so a reference or limit that was never set reads as NaN, whereas the
   * organizer writes 0 for a failed status.
   */
  private double referenceValue = Double.NaN;
  private double limitValue = Double.NaN;

  private Map<String, Double> perExchangeValue = new HashMap<>();
  private Map<Integer, Double> perGenerationValue = new HashMap<>();
  private Map<Integer, Double> perLoadValue = new HashMap<>();
  private Map<Integer, Double> perPSTValue = new HashMap<>();

  private Map<Integer, Double> perHvdcValue = new HashMap<>();

  /**
   * Re-adding a key replaces the previous value, and the name must be non-null.
   */
  public void addExchangeValue(String exchangeAdnName, double value) {
    perExchangeValue.put(Objects.requireNonNull(exchangeAdnName), value);
  }

  public void addGenerationValue(int generationAdnNum, double value) {
    perGenerationValue.put(generationAdnNum, value);
  }

  public void addLoadValue(int loadAdnNum, double value) {
    perLoadValue.put(loadAdnNum, value);
  }

  public void addPSTValue(int pstAdnNum, double value) {
    perPSTValue.put(pstAdnNum, value);
  }

  public void addHvdcValue(int hvdcAdnNum, double value) {
    perHvdcValue.put(hvdcAdnNum, value);
  }

  public double getExchangeValue(String exchangeAdnName) {
    Double returnValue = perExchangeValue.get(Objects.requireNonNull(exchangeAdnName));
    // A missing key yields 0.0, so callers cannot tell an absent element from a zero sensitivity.
    return Objects.isNull(returnValue) ? 0.0 : returnValue;
  }

  public double getGenerationValue(int generationAdnNum) {
    Double returnValue = perGenerationValue.get(generationAdnNum);
    return Objects.isNull(returnValue) ? 0.0 : returnValue;
  }

  public double getLoadValue(int loadAdnNum) {
    Double returnValue = perLoadValue.get(loadAdnNum);
    return Objects.isNull(returnValue) ? 0.0 : returnValue;
  }

  public double getPSTValue(int pstAdnNum) {
    Double returnValue = perPSTValue.get(pstAdnNum);
    return Objects.isNull(returnValue) ? 0.0 : returnValue;
  }

  public double getHvdcValue(int hvdcAdnNum) {
    Double returnValue = perHvdcValue.get(hvdcAdnNum);
    return Objects.isNull(returnValue) ? 0.0 : returnValue;
  }

  public double getReferenceValue() {
    return referenceValue;
  }

  public void setReferenceValue(double referenceValue) {
    this.referenceValue = referenceValue;
  }

  public double getLimitValue() {
    return limitValue;
  }

  public void setLimitValue(double limitValue) {
    this.limitValue = limitValue;
  }

}
