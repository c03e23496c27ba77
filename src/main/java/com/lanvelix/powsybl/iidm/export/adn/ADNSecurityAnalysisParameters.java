package com.lanvelix.powsybl.iidm.export.adn;

import com.powsybl.commons.extensions.AbstractExtension;
import com.powsybl.security.SecurityAnalysisParameters;

/**
 * Splits the contingencies of a security analysis into chunks run as separate executions: the
 * contingency count divided by nbChunks, rounded up, then kept within [minChunkSize, maxChunkSize].
 */
public class ADNSecurityAnalysisParameters extends AbstractExtension<SecurityAnalysisParameters> {

    private int nbChunks = 1;

    private int minChunkSize = 1;

    private int maxChunkSize = Integer.MAX_VALUE;

    @Override
    public String getName() {
        return "ADNSecurityAnalysisParameters";
    }

    public int getNbChunks() {
        return nbChunks;
    }

    public ADNSecurityAnalysisParameters setNbChunks(int nbChunks) {
        this.nbChunks = nbChunks;
        return this;
    }

    public int getMinChunkSize() {
        return minChunkSize;
    }

    public ADNSecurityAnalysisParameters setMinChunkSize(int minChunkSize) {
        this.minChunkSize = minChunkSize;
        return this;
    }

    public int getMaxChunkSize() {
        return maxChunkSize;
    }

    public ADNSecurityAnalysisParameters setMaxChunkSize(int maxChunkSize) {
        this.maxChunkSize = maxChunkSize;
        return this;
    }
}
