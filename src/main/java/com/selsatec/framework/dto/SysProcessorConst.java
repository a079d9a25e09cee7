package com.selsatec.framework.dto;

/**
 * 框架级的服务端processor常量接口（应用自己的processor常量接口MyProcessorConst继承本接口）.
 */
public interface SysProcessorConst
{
}
