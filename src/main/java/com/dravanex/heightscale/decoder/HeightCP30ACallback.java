/*
 * Callback for a CP30A height scale that also receives each decoded measurement.
 */
package com.dravanex.heightscale.decoder;

import com.dravanex.heightscale.model.ScaleHeightBean;

public interface HeightCP30ACallback extends HeightScaleDecoderCallBack {

    /**
     * 获取到身高体脂秤的测量数据
     */
    void onGetCP30AData(ScaleHeightBean data);
}
