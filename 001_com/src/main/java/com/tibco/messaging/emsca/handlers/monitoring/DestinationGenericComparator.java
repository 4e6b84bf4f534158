/*
 * Picks and builds comparators that sort EMS admin info objects (topics, queues, durables) for
 * monitoring lists, based on a sort-key string from the request. Each of the three selector
 * methods maps the keys valid for one object kind to a comparator factory. It returns null for
 * "none", for null and for any unknown key. Every comparator compares one field. Numeric fields go
 * through reverseLongCompare, so the largest values come first. When values tie, the comparator
 * compares the objects' toString() text, so equal counts still get a repeatable order. The
 * selector casts are unchecked, so the caller must sort a list whose elements match the
 * comparator's type.
 */
package com.tibco.messaging.emsca.handlers.monitoring;

import com.tibco.tibjms.admin.DestinationInfo;
import com.tibco.tibjms.admin.DurableInfo;
import com.tibco.tibjms.admin.QueueInfo;
import com.tibco.tibjms.admin.TopicInfo;

import java.util.Comparator;

public class DestinationGenericComparator
{
    /**
     * Topic keys include "subscriber_count", which is served by the shared consumer-count
     * comparator, and "durable_subscription_count", which is topic-only. If a TopicInfo comparator
     * is applied to non-topic elements, it fails with a ClassCastException inside compare, not
     * here.
     */
    public static <T> Comparator<T> getTopicServerComparatorSort(String serverSort)
    {
        if (serverSort != null)
        {
            if ("none".equals(serverSort))
            {
                return null;
            }
            else if ("label".equals(serverSort) || "name".equals(serverSort))
            {
                return (Comparator<T>) getNameComparator();
            }
            else if("subscriber_count".equals(serverSort))
            {
                return (Comparator<T>) getConsumerCount();
            }
            else if("durable_subscription_count".equals(serverSort))
            {
                return (Comparator<T>) getDurableSubscriptionCount();
            }
            else if("pending_message_count".equals(serverSort))
            {
                return (Comparator<T>) getPendingMessageCountComparator();
            }
            else if("pending_message_size".equals(serverSort))
            {
                return (Comparator<T>) getPendingMessageSizeComparator();
            }
            else if("persistent_message_count".equals(serverSort))
            {
                return (Comparator<T>) getPendingPersitentMessageCountComparator();
            }
            else if("persistent_message_size".equals(serverSort))
            {
                return (Comparator<T>) getPendingPersitentMessageSizeComparator();
            }
        }
        return null;
    }

    /**
     * Accepts the queue keys. "consumer_count" replaces the topic's "subscriber_count" but reaches
     * the same comparator. "delivered_message_count" is only valid here, because its comparator
     * reads QueueInfo.getDeliveredMessageCount.
     */
    public static <T> Comparator<T> getQueueServerCompartorSort(String serverSort)
    {
        if (serverSort != null)
        {
            if ("none".equals(serverSort))
            {
                return null;
            }
            else if ("label".equals(serverSort) || "name".equals(serverSort))
            {
                return (Comparator<T>)getNameComparator();
            }
            else if("consumer_count".equals(serverSort))
            {
                return (Comparator<T>)getConsumerCount();
            }
            else if("pending_message_count".equals(serverSort))
            {
                return (Comparator<T>)getPendingMessageCountComparator();
            }
            else if("pending_message_size".equals(serverSort))
            {
                return (Comparator<T>)getPendingMessageSizeComparator();
            }
            else if("persistent_message_count".equals(serverSort))
            {
                return (Comparator<T>)getPendingPersitentMessageCountComparator();
            }
            else if("persistent_message_size".equals(serverSort))
            {
                return (Comparator<T>)getPendingPersitentMessageSizeComparator();
            }
            else if("delivered_message_count".equals(serverSort))
            {
                return (Comparator<T>)getDeliveredMessageCountComparator();
            }
        }
        return null;
    }

    /**
     * Durable keys differ from the destination keys. "topic_name" and "user_name" only make sense
     * for DurableInfo, and "label"/"name" select the client-qualified durable name comparator
     * rather than the destination name comparator.
     */
    public static <T> Comparator<T> getDurableServerComparatorSort(String serverSort)
    {
        if (serverSort != null)
        {
            if ("none".equals(serverSort))
            {
                return null;
            }
            else if ("topic_name".equals(serverSort))
            {
                return (Comparator<T>)getDurableTopicNameComparator();
            }
            else if ("label".equals(serverSort) || "name".equals(serverSort))
            {
                return (Comparator<T>)getDurableNameComparator();
            }
            else if("user_name".equals(serverSort))
            {
                return (Comparator<T>)getDurableUserNameComparator();
            }
            else if("pending_message_count".equals(serverSort))
            {
                return (Comparator<T>)getDurablePendingMessageCountComparator();
            }
            else if("pending_message_size".equals(serverSort))
            {
                return (Comparator<T>)getDurablePendingMessageSizeComparator();
            }
        }
        return null;
    }


    /**
     * Sorts durables by the name of the topic they subscribe to, ascending. Durables on the same
     * topic are then ordered by their toString() text.
     */
    public static Comparator<DurableInfo> getDurableTopicNameComparator()
    {
        return new Comparator<DurableInfo>() {

            @Override
            public int compare(DurableInfo o1, DurableInfo o2)
            {
                int order = DestinationGenericComparator.naturalStringCompare(o1.getTopicName(), o2.getTopicName());
                if (order == 0)   // fallback to label.
                {
                    order = DestinationGenericComparator.naturalStringCompare(o1.toString(), o2.toString());
                }
                return order;
            }
        };
    }

    public static Comparator<DurableInfo> getDurableNameComparator()
    {
        return new Comparator<DurableInfo>() {

            @Override
            public int compare(DurableInfo o1, DurableInfo o2)
            {
                // The sort key is "clientID:durableName" when a client ID is set, and otherwise
                // the bare durable name. For example, client "c1" with durable "d" gives "c1:d",
                // while a durable with no client ID sorts simply as "d".
                String c1 = o1.getClientID();
                String c2 = o2.getClientID();
                String d1 = o1.getDurableName();
                String d2 = o2.getDurableName();
                String dn1 = c1 != null ? (c1 + ":" + d1) : d1;
                String dn2 = c2 != null ? (c2 + ":" + d2) : d2;
                int order = DestinationGenericComparator.naturalStringCompare(dn1, dn2);
                if (order == 0)   // fallback to label.
                {
                    return DestinationGenericComparator.naturalStringCompare(o1.toString(), o2.toString());
                }
                return order;
            }
        };
    }

    public static Comparator<DurableInfo> getDurableUserNameComparator()
    {
        return new Comparator<DurableInfo>() {

            @Override
            public int compare(DurableInfo o1, DurableInfo o2)
            {
                String c1 = o1.getUserName();
                String c2 = o2.getUserName();
                // A null user name is replaced with the literal "Offline". Durables without a user
                // therefore group together and sort as that word, and naturalStringCompare never
                // receives null from this comparator.
                String dn1 = (c1 != null) ? c1 : "Offline";
                String dn2 = (c2 != null) ? c2 : "Offline";
                int order = DestinationGenericComparator.naturalStringCompare(dn1, dn2);
                if (order == 0)   // fallback to label.
                {
                    return DestinationGenericComparator.naturalStringCompare(o1.toString(), o2.toString());
                }
                return order;
            }
        };
    }

    public static Comparator<DurableInfo> getDurablePendingMessageCountComparator()
    {
        return new Comparator<DurableInfo>() {

            @Override
            public int compare(DurableInfo o1, DurableInfo o2)
            {
                // Uses the reversed compare, so a durable with 7 pending messages sorts ahead of
                // one with 3: reverseLongCompare(7, 3) returns -1.
                int order = DestinationGenericComparator.reverseLongCompare(o1.getPendingMessageCount(), o2.getPendingMessageCount());
                if (order == 0)   // fallback to label.
                {
                    return DestinationGenericComparator.naturalStringCompare(o1.toString(), o2.toString());
                }
                return order;
            }
        };
    }

    public static Comparator<DurableInfo> getDurablePendingMessageSizeComparator()
    {
        return new Comparator<DurableInfo>() {

            @Override
            public int compare(DurableInfo o1, DurableInfo o2)
            {
                int order = DestinationGenericComparator.reverseLongCompare(o1.getPendingMessageSize(), o2.getPendingMessageSize());
                if (order == 0)   // fallback to label.
                {
                    return DestinationGenericComparator.naturalStringCompare(o1.toString(), o2.toString());
                }
                return order;
            }
        };
    }

    /**
     * Only usable on queues, because it reads the delivered count that QueueInfo exposes. It is
     * reached from getQueueServerCompartorSort via "delivered_message_count".
     */
    public static Comparator<QueueInfo> getDeliveredMessageCountComparator()
    {
        return new Comparator<QueueInfo>() {

            @Override
            public int compare(QueueInfo o1, QueueInfo o2)
            {
                int order = DestinationGenericComparator.reverseLongCompare(o1.getDeliveredMessageCount(), o2.getDeliveredMessageCount());
                if (order == 0)   // fallback to label.
                {
                    return DestinationGenericComparator.naturalStringCompare(o1.toString(), o2.toString());
                }
                return order;
            }
        };
    }

    /**
     * Typed on DestinationInfo, so both the topic and the queue selectors can reuse it for
     * "pending_message_count".
     */
    public static Comparator<DestinationInfo> getPendingMessageCountComparator()
    {
        return new Comparator<DestinationInfo>() {

            @Override
            public int compare(DestinationInfo o1, DestinationInfo o2)
            {
                int order = DestinationGenericComparator.reverseLongCompare(o1.getPendingMessageCount(), o2.getPendingMessageCount());
                if (order == 0)   // fallback to label.
                {
                    return DestinationGenericComparator.naturalStringCompare(o1.toString(), o2.toString());
                }
                return order;
            }
        };
    }

    public static Comparator<DestinationInfo> getPendingMessageSizeComparator()
    {
        return new Comparator<DestinationInfo>() {

            @Override
            public int compare(DestinationInfo o1, DestinationInfo o2)
            {
                int order = DestinationGenericComparator.reverseLongCompare(o1.getPendingMessageSize(), o2.getPendingMessageSize());
                if (order == 0)   // fallback to label.
                {
                    return DestinationGenericComparator.naturalStringCompare(o1.toString(), o2.toString());
                }
                return order;
            }
        };
    }

    /**
     * Orders by the count of pending persistent messages only, largest first. Ties fall back to
     * the toString() text, as in the other numeric comparators.
     */
    public static Comparator<DestinationInfo> getPendingPersitentMessageCountComparator()
    {
        return new Comparator<DestinationInfo>() {

            @Override
            public int compare(DestinationInfo o1, DestinationInfo o2)
            {
                int order = DestinationGenericComparator.reverseLongCompare(o1.getPendingPersistentMessageCount(), o2.getPendingPersistentMessageCount());
                if (order == 0)   // fallback to label.
                {
                    return DestinationGenericComparator.naturalStringCompare(o1.toString(), o2.toString());
                }
                return order;
            }
        };
    }
    public static Comparator<DestinationInfo> getPendingPersitentMessageSizeComparator()
    {
        return new Comparator<DestinationInfo>() {

            @Override
            public int compare(DestinationInfo o1, DestinationInfo o2)
            {
                int order = DestinationGenericComparator.reverseLongCompare(o1.getPendingPersistentMessageSize(), o2.getPendingPersistentMessageSize());
                if (order == 0)   // fallback to label.
                {
                    return DestinationGenericComparator.naturalStringCompare(o1.toString(), o2.toString());
                }
                return order;
            }
        };
    }

    /**
     * Sorts topics by durable subscription count, largest first. It reads a TopicInfo-only value,
     * so it must only be applied to topic lists.
     */
    public static Comparator<TopicInfo> getDurableSubscriptionCount()
    {
        return new Comparator<TopicInfo>() {

            @Override
            public int compare(TopicInfo o1, TopicInfo o2)
            {
                int order = DestinationGenericComparator.reverseLongCompare(o1.getDurableSubscriptionCount(), o2.getDurableSubscriptionCount());
                if (order == 0)   // fallback to label.
                {
                    return DestinationGenericComparator.naturalStringCompare(o1.toString(), o2.toString());
                }
                return order;
            }
        };
    }

    /**
     * Orders topics by active durable count, descending. It is declared with a wildcard return
     * type, so a caller needs an unchecked cast to use it as a concrete Comparator.
     */
    public static Comparator<? extends DestinationInfo> getActiveDurableSubscriberCount()
    {
        return new Comparator<TopicInfo>() {

            @Override
            public int compare(TopicInfo o1, TopicInfo o2)
            {
                int order = DestinationGenericComparator.reverseLongCompare(o1.getActiveDurableCount(), o2.getActiveDurableCount());
                if (order == 0)   // fallback to label.
                {
                    return DestinationGenericComparator.naturalStringCompare(o1.toString(), o2.toString());
                }
                return order;
            }
        };
    }


    /**
     * Compares DestinationInfo.getConsumerCount, largest first. It backs both the topic
     * "subscriber_count" and the queue "consumer_count" keys.
     */
    public static Comparator<? extends DestinationInfo> getConsumerCount()
    {
        return new Comparator<DestinationInfo>() {

            @Override
            public int compare(DestinationInfo o1, DestinationInfo o2)
            {
                int order = DestinationGenericComparator.reverseLongCompare(o1.getConsumerCount(), o2.getConsumerCount());
                if (order == 0)   // fallback to label.
                {
                    return DestinationGenericComparator.naturalStringCompare(o1.toString(), o2.toString());
                }
                return order;
            }
        };
    }


    /**
     * Compares only the toString() text. This is the same text every other comparator uses as its
     * tie-breaker, so "label" and "name" sort alphabetically with no secondary key.
     */
    public static Comparator<? extends DestinationInfo> getNameComparator()
    {
        return new Comparator<DestinationInfo>() {

            @Override
            public int compare(DestinationInfo o1, DestinationInfo o2)
            {
                return DestinationGenericComparator.naturalStringCompare(o1.toString(), o2.toString());
            }
        };
    }

    /**
     * Plain String.compareTo order, which is lexicographic by char value and case-sensitive: "Z"
     * sorts before "a", and "q10" sorts before "q9".
     */
    public static int naturalStringCompare(String a, String b)
    {
        return a.compareTo(b);
    }

    /**
     * Returns -1, 0 or 1 rather than a - b, so the result cannot overflow. For example,
     * intCompare(2, 5) returns -1.
     */
    public static int intCompare(int a, int b)
    {
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    public static int longCompare(long a, long b)
    {
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    /**
     * Reverses the sign of intCompare, giving descending order: reverseIntCompare(2, 5) returns 1,
     * so 5 sorts before 2.
     */
    public static int reverseIntCompare(int a, int b)
    {
        return a < b ? 1 : (a == b ? 0 : -1);
    }

    /**
     * The descending long compare used by every numeric comparator here. The ternary avoids the
     * overflow that subtracting two large counts could cause.
     */
    public static int reverseLongCompare(long a, long b)
    {
        return a < b ? 1 : (a == b ? 0 : -1);
    }

}
