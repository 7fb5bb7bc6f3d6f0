/*
 * Publishes messages as JSON to Amazon SNS topics found by name. The constructor builds one SNS
 * client and a Jackson mapper, which every call to publish shares. Publishing first serializes the
 * message, then adds the prefix to the topic name, looks up that topic's ARN among the listed
 * topics and sends the request. Any failure along this path is logged and rethrown as an
 * IllegalStateException.
 */
package io.welvilix.commons.messaging.aws.sns;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSClientBuilder;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.Topic;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import io.welvilix.commons.messaging.model.Message;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SnsClient {

    private AmazonSNS amazonSns;

    private ObjectMapper mapper;

    private String topicPrefix;

    public SnsClient(String accessKey, String secretKey, String endpoint, String topicPrefix, String region){
        AmazonSNSClientBuilder builder = AmazonSNSClientBuilder.standard();

        // The endpoint and region are applied only when both keys are given. Otherwise the default
        // credential chain is used, along with the builder's own region lookup. An unrecognized
        // region name makes Regions.fromName throw, so construction fails.
        if(accessKey != null && secretKey != null) {
            AWSCredentials awsCredentials = new BasicAWSCredentials(accessKey, secretKey);
            AWSCredentialsProvider awsCredentialsProvider = new AWSStaticCredentialsProvider(awsCredentials);
            builder.withCredentials(awsCredentialsProvider);
            builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, Regions.fromName(region).getName()));
        }
        else {
            builder.withCredentials(DefaultAWSCredentialsProviderChain.getInstance());
        }
        this.amazonSns = builder.build();
        this.mapper = new ObjectMapper();
        // Registers any Jackson modules found on the classpath, so Message fields of types those
        // modules handle can be serialized.
        this.mapper.findAndRegisterModules();
        this.topicPrefix = topicPrefix;
    }


    public void publish(Message message, String topicName) {
        try {
            // The message is serialized before the topic is looked up, so a message that can't be
            // serialized fails before any SNS call.
            PublishRequest publishRequest =  new PublishRequest().
                    withMessage(mapper.writeValueAsString(message)).
                    withTopicArn(getTopic(resolveFullResourceName(topicPrefix, topicName)).getTopicArn());
            amazonSns.publish(publishRequest);
        } catch (JsonProcessingException e) {
            // The exception is the last array element, left over after both placeholders, so SLF4J
            // logs its stack trace.
            log.error("Unable to publish message {} to topic {}", new Object[]{message, topicName, e});
            throw new IllegalStateException(e);
        } catch (Exception e){
            // Any other failure, such as a missing topic or an SNS error, is thrown on too, so
            // the caller knows the message wasn't published.
            log.error(e.getMessage());
            throw new IllegalStateException(e);
        }
    }

    private Topic getTopic(String topicName) throws Exception {
        // The topic's own name, the ARN's part after its last ':', must equal the name, so
        // "dev-orders" doesn't match "dev-orders-retry". Topics are listed again on every publish.
        Optional<Topic> topic = amazonSns.listTopics().getTopics().stream().filter( t -> t.getTopicArn().endsWith(":" + topicName)).findFirst();
        if(!topic.isPresent()){
            // The "{}" is replaced by hand because this is a plain exception message, not a log
            // call.
            throw new Exception("It was not possible to find the {} topic".replace("{}", topicName));
        }
        return topic.get();
    }

    // Prefixes the topic name unless the prefix is empty or "Local"
    private String resolveFullResourceName(String topicPrefix, String topicName) {
        // For example, prefix "dev" with topic "orders" gives "dev-orders", while prefix "Local"
        // or null gives just "orders".
        return (!Strings.isNullOrEmpty(topicPrefix) && !"Local".equals(topicPrefix)) ? String.join("-", topicPrefix, topicName) : topicName;
    }

}
