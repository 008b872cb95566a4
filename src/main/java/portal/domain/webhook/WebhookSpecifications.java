/*
 * Builds JPA Criteria predicates for webhook queries as composable Specifications. They cover an
 * optional application-id match driven by a filter, a test for webhooks whose application id is
 * null, and an enabled-flag test. Callers can combine these with Specification operators.
 */
package portal.domain.webhook;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

public class WebhookSpecifications {

    /**
     * Only the filter's application id is used. When it is null, the result matches every webhook.
     */
    public static Specification<Webhook> buildWhereClause(WebhookFilter filter) {
        return Specification.where(applicationIdIs(filter.getApplicationId()));
    }

    public static Specification<Webhook> applicationIdIs(final Integer applicationId) {
        if (applicationId == null) {
            // A null id turns this condition off. It does not match webhooks that lack an
            // application.
            return Specification.unrestricted();
        }
        return new Specification<Webhook>() {
            @Override
            public jakarta.persistence.criteria.Predicate toPredicate(Root<Webhook> root, CriteriaQuery<?> query,
                CriteriaBuilder cb) {
                Expression<Integer> appIdExpression = root.get("application").get("id");
                // For example, applicationId 5 yields the predicate application.id = 5.
                return cb.equal(appIdExpression, applicationId);
            }
        };
    }

    public static Specification<Webhook> isGlobal() {
        return new Specification<Webhook>() {
            @Override
            public jakarta.persistence.criteria.Predicate toPredicate(Root<Webhook> root, CriteriaQuery<?> query,
                CriteriaBuilder cb) {
                Expression<Integer> globalExpression = root.get("application").get("id");
                // A global webhook is one whose application id path evaluates to null.
                return cb.isNull(globalExpression);
            }
        };
    }

    public static Specification<Webhook> isEnabled() {
        return new Specification<Webhook>() {
            @Override
            public jakarta.persistence.criteria.Predicate toPredicate(Root<Webhook> root, CriteriaQuery<?> query,
                CriteriaBuilder cb) {
                Expression<Boolean> enabledExpression = root.get("enabled");
                // isTrue matches only true values, so rows where enabled is false or null are
                // excluded.
                return cb.isTrue(enabledExpression);
            }
        };
    }
}
