/*
 * Maps a webhook row with a sequence-generated id, a name, a target URL, an enabled flag and an
 * optional application. Its named params are stored one per row in webhook_param. The
 * webhookWithParams entity graph lets a query load the params together with the webhook instead of
 * lazily.
 */
package portal.domain.webhook;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.NamedAttributeNode;
import jakarta.persistence.NamedEntityGraph;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.HashMap;
import java.util.Map;

import portal.domain.BaseEntity;
import portal.domain.application.Application;

/**
 * A URL called when events occur, with its named params; without an application it is global.
 */
@Entity
@Table(name = "webhook")
@NamedEntityGraph(name = "webhookWithParams", attributeNodes = @NamedAttributeNode("params"))
public class Webhook extends BaseEntity<Integer> {

    private static final long serialVersionUID = -6260468154318797127L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "webhook_seq_gen")
    @SequenceGenerator(name = "webhook_seq_gen", sequenceName = "webhook_webhook_id_seq", allocationSize = 1)
    @Column(name = "webhook_id")
    private Integer id;

    @Column(name = "name")
    private String name;

    @Column(name = "url")
    private String url;

    /**
     * Boxed, so the column can hold null besides true and false.
     */
    @Column(name = "enabled")
    private Boolean enabled;

    /**
     * application_id may be null, and several webhooks can refer to the same application.
     */
    @ManyToOne
    @JoinColumn(name = "application_id")
    private Application application;

    /**
     * Each map entry is one webhook_param row with param_name as key and param_value as value; as
     * map keys, names are unique per webhook.
     */
    @ElementCollection
    @CollectionTable(name = "webhook_param", joinColumns = @JoinColumn(name = "webhook_id"))
    @MapKeyColumn(name = "param_name")
    @Column(name = "param_value")
    private Map<String, String> params = new HashMap<>();

    @Override
    public Integer getId() {
        return id;
    }
}
