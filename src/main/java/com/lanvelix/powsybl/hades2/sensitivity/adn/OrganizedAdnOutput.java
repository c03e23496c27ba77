package com.lanvelix.powsybl.hades2.sensitivity.adn;

import java.util.HashMap;
import java.util.Map;

/**
 * Sensitivity results of one ADN output section, keyed by the monitored quadripole number.
 */
public class OrganizedAdnOutput {

  private final Map<Integer, PerFunctionDcResult> perBranchDcResult = new HashMap<>();

  private final Map<Integer, PerFunctionAcResult> perBranchAcResult = new HashMap<>();

  public void addPerBranchDcResult(int branchAdnNum, PerFunctionDcResult result) {
    perBranchDcResult.put(branchAdnNum, result);
  }

  /**
   * Null when the branch has no DC result.
   */
  public PerFunctionDcResult getPerBranchDcResult(int branchAdnNum) {
    return perBranchDcResult.get(branchAdnNum);
  }

  public void addPerBranchAcResult(int branchAdnNum, PerFunctionAcResult result) {
    perBranchAcResult.put(branchAdnNum, result);
  }

  /**
   * Null when the branch has no AC result.
   */
  public PerFunctionAcResult getPerBranchAcResult(int branchAdnNum) {
    return perBranchAcResult.get(branchAdnNum);
  }
}
