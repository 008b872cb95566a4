/*
 * Builds the method-security expression handler, so that `@PreAuthorize`-style SpEL expressions
 * can name classes from five domain packages without their package prefix and can reach a
 * permission evaluator backed by the JPA `EntityManager`. Each evaluation context comes from the
 * default handler, and its type locator is then replaced. Permission checks go to
 * `AuthorityPermissionEvaluatorProxy`, which wraps a `TeamPermissionEvaluator`.
 */
package portal.core.config;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.function.Supplier;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.expression.spel.support.StandardTypeLocator;
import org.springframework.security.access.PermissionEvaluator;
import org.springframework.security.access.expression.method.DefaultMethodSecurityExpressionHandler;
import org.springframework.security.access.expression.method.MethodSecurityExpressionHandler;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.core.Authentication;

import portal.core.security.AuthorityPermissionEvaluatorProxy;
import portal.core.security.TeamPermissionEvaluator;

/**
 * Integrates our {@link TeamPermissionEvaluator} with the method security expression handler.
 */
@EnableMethodSecurity
@Configuration
public class PermissionEvaluatorConfiguration {

    /**
     * Packages registered as imports on the type locator, so an expression such as T(SomeType) is
     * looked up by its simple name in each of these packages.
     */
    private static final List<String> EVALUATION_CONTEXT_TYPE_IMPORTS =
            List.of(
                    "portal.domain.useraccount",
                    "portal.domain.application",
                    "portal.domain.policy",
                    "portal.domain.accesskey",
                    "portal.domain.instance");

    /**
     * Static, so Spring can create this infrastructure bean without first instantiating the
     * configuration class.
     */
    @Bean
    static MethodSecurityExpressionHandler expressionHandler(EntityManager entityManager) {
        DefaultMethodSecurityExpressionHandler expressionHandler = new DefaultMethodSecurityExpressionHandler() {

            @Override
            public StandardEvaluationContext createEvaluationContext(
                    Supplier<? extends Authentication> authentication, MethodInvocation mi) {
                // The cast holds because the default handler builds its method contexts as
                // `StandardEvaluationContext` subclasses; a context of another type would throw
                // `ClassCastException` here.
                var evalContext = (StandardEvaluationContext)
                        super.createEvaluationContext(authentication, mi);
                // A new locator is built for each method invocation and replaces the default
                // locator.
                var typeLocator = new StandardTypeLocator();
                EVALUATION_CONTEXT_TYPE_IMPORTS.forEach(typeLocator::registerImport);
                evalContext.setTypeLocator(typeLocator);
                return evalContext;
            }
        };
        // Every `hasPermission` call reaches the team evaluator only through this proxy.
        PermissionEvaluator permissionEvaluator = new AuthorityPermissionEvaluatorProxy(
                new TeamPermissionEvaluator(entityManager)
        );
        expressionHandler.setPermissionEvaluator(permissionEvaluator);
        return expressionHandler;
    }
}
