/*
 * Holds the AC sensitivities of one monitored function: a reference pair, an optional limit pair,
 * and five maps from exchange names or generator, load, phase-shifter and HVDC numbers to (MW, A)
 * pairs. AdnOutputOrganizer fills it through the setters and add methods. The get methods return a
 * fresh (0, 0) pair for any key never added, so an absent element reads the same as a zero
 * sensitivity.
 */
package com.lanvelix.powsybl.hades2.sensitivity.adn;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class PerFunctionAcResult {
  /**
   * Immutable pair of MW and A values; as a non-static inner class, each instance keeps a
   * reference to its enclosing result object.
   */
  public class ResultValues {
    private double valMW;
    private double valA;

    public ResultValues(double valMW, double valA) {
      this.valMW = valMW;
      this.valA = valA;
    }

    public double getValMW() {
      return valMW;
    }

    public double getValA() {
      return valA;
    }
  }

  /**
   * NaN until setReferenceValue is called, so an unset reference differs from the 0 the organizer
   * writes for a failed status.
   */
  private ResultValues referenceValue = new ResultValues(Double.NaN, Double.NaN);

  /**
   * Stays null until setLimitValue is called, so getLimitValue can return null.
   */
  private ResultValues limitValue;

  private Map<String, ResultValues> perExchangeValue = new HashMap<>();
  private Map<Integer, ResultValues> perGenerationValue = new HashMap<>();
  private Map<Integer, ResultValues> perLoadValue = new HashMap<>();
  private Map<Integer, ResultValues> perPSTValue = new HashMap<>();

  private Map<Integer, ResultValues> perHvdcValue = new HashMap<>();

  /**
   * Adding the same key again overwrites the earlier pair, and a null name throws
   * NullPointerException.
   */
  public void addExchangeValue(String exchangeAdnName, double valMW, double valA) {
    perExchangeValue.put(Objects.requireNonNull(exchangeAdnName), new ResultValues(valMW, valA));
  }

  public void addGenerationValue(int generationAdnNum, double valMW, double valA) {
    perGenerationValue.put(generationAdnNum, new ResultValues(valMW, valA));
  }

  public void addLoadValue(int loadAdnNum, double valMW, double valA) {
    perLoadValue.put(loadAdnNum, new ResultValues(valMW, valA));
  }

  public void addPSTValue(int pstAdnNum, double valMW, double valA) {
    perPSTValue.put(pstAdnNum, new ResultValues(valMW, valA));
  }

  public void addHvdcValue(int hvdcAdnNum, double valMW, double valA) {
    perHvdcValue.put(hvdcAdnNum, new ResultValues(valMW, valA));
  }

  public ResultValues getExchangeValue(String exchangeAdnName) {
    ResultValues values = perExchangeValue.get(Objects.requireNonNull(exchangeAdnName));
    // A new (0, 0) pair is built on every miss rather than being shared.
    return Objects.isNull(values) ? new ResultValues(0, 0) : values;
  }

  public ResultValues getGenerationValue(int generationAdnNum) {
    ResultValues values = perGenerationValue.get(generationAdnNum);
    return Objects.isNull(values) ? new ResultValues(0, 0) : values;
  }

  public ResultValues getLoadValue(int loadAdnNum) {
    ResultValues values = perLoadValue.get(loadAdnNum);
    return Objects.isNull(values) ? new ResultValues(0, 0) : values;
  }

  public ResultValues getPSTValue(int pstAdnNum) {
    ResultValues values = perPSTValue.get(pstAdnNum);
    return Objects.isNull(values) ? new ResultValues(0, 0) : values;
  }

  public ResultValues getHvdcValue(int hvdcAdnNum) {
    ResultValues values = perHvdcValue.get(hvdcAdnNum);
    return Objects.isNull(values) ? new ResultValues(0, 0) : values;
  }

  public ResultValues getReferenceValue() {
    return referenceValue;
  }

  public void setReferenceValue(double referenceValueMW, double referenceValueA) {
    this.referenceValue = new ResultValues(referenceValueMW, referenceValueA);
  }

  public ResultValues getLimitValue() {
    return limitValue;
  }

  public void setLimitValue(double limitValueMW, double limitValueA) {
    this.limitValue = new ResultValues(limitValueMW, limitValueA);
  }

}
