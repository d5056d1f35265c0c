package kd.swc.hcdm.opplugin.validator;

/**
 * 校验器中交互提示的包装
 */
public class InteractionExceptionWrapper {
}
