// Stand-in for the flow limiter library com.bocloud.limiter (not obtainable): runs @LimiterResource methods inside a Sentinel entry.
package com.bocloud.limiter.api;

import com.alibaba.csp.sentinel.Entry;
import com.alibaba.csp.sentinel.SphU;
import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.bocloud.limiter.api.dto.anno.LimiterResource;

import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

@Aspect
@Component
public class LimiterResourceAspect {

    private final SpelExpressionParser parser = new SpelExpressionParser();

    @Around("@annotation(limiter)")
    public Object around(ProceedingJoinPoint pjp, LimiterResource limiter) throws Throwable {
        MethodSignature signature = (MethodSignature) pjp.getSignature();
        Object[] args = pjp.getArgs();
        StandardEvaluationContext context = new StandardEvaluationContext();
        String[] names = signature.getParameterNames();
        for (int i = 0; i < names.length; i++) {
            context.setVariable(names[i], args[i]);
        }
        String resource = String.valueOf(parser.parseExpression(limiter.value()).getValue(context));
        Entry entry;
        try {
            entry = SphU.entry(resource);
        } catch (BlockException ex) {
            Class<?>[] types = signature.getParameterTypes();
            Class<?>[] handlerTypes = new Class<?>[types.length + 1];
            System.arraycopy(types, 0, handlerTypes, 0, types.length);
            handlerTypes[types.length] = BlockException.class;
            Method handler = ReflectionUtils.findMethod(pjp.getTarget().getClass(), limiter.blockHandler(), handlerTypes);
            Object[] handlerArgs = new Object[args.length + 1];
            System.arraycopy(args, 0, handlerArgs, 0, args.length);
            handlerArgs[args.length] = ex;
            ReflectionUtils.makeAccessible(handler);
            return handler.invoke(pjp.getTarget(), handlerArgs);
        }
        try {
            return pjp.proceed();
        } finally {
            entry.exit();
        }
    }
}
