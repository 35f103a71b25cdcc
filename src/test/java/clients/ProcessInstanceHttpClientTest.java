/*
 * Exercises the process instance calls against a running engine: how query objects become query
 * parameters, filtering, sorting and paging, non-ASCII payloads, reading definitions and models,
 * ownership transfer, terminate and retry, and bulk deletion. Tests start order_process or
 * greeting_process instances, change them through processInstances, then check the outcome with
 * the instance helper and task fetches.
 */
package clients;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dataModels.externalTasks.ExternalTaskError;
import dataModels.iam.Identity;
import dataModels.processInstance.ProcessInstanceQuery;

import extensionAdapter.IProcessInstanceExtensionAdapter.ProcessInstanceQueryOptions;
import extensionAdapter.IProcessInstanceExtensionAdapter.ProcessInstanceRetryOptions;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ProcessInstanceHttpClientTest extends EngineTest {
    /**
     * A record used only as a query object for buildUrl, holding an array and a Date.
     */
    record ListQuery(String[] processInstanceIds, Date createdBefore) {
    }

    @Test
    void queryParametersJoinArraysAndWriteDatesInIso() throws Exception {
        var query = new ListQuery(new String[] { "a", "b,c" }, new Date(0));

        // Offset and limit of 0 add no parameters, so only the record's two fields appear.
        var url = client.processInstances.buildUrl("/process_instances/query", 0, 0, query, null);

        // The array is joined with plain commas, while the comma inside b,c is encoded as %2C so
        // the two values stay apart; in the date, : and + become %3A and %2B.
        assertEquals("processInstanceIds=a,b%2Cc&createdBefore=1970-01-01T01%3A00%3A00.000%2B01%3A00", url.getRawQuery());
    }

    @Test
    void queryFiltersSortsAndPages() throws Exception {
        // Correlation ids are started out of order so that the sort shows, and the order_process
        // instance must be filtered out by processModelId.
        for (String correlationId : new String[] { "greet b", "greet c", "greet a" }) {
            var options = startOptions("greeting_process", "Ada");
            options.setCorrelationId(correlationId);
            client.processModels.startProcessInstance(options, null);
        }
        start("order_process", new Order("apple", 1));

        var query = new ProcessInstanceQuery();
        query.setProcessModelId("greeting_process");
        var sortSettings = new ProcessInstanceQuery.ProcessInstanceSortSettings();
        sortSettings.setSortBy("correlationId");
        sortSettings.setSortDir("desc");
        var options = new ProcessInstanceQueryOptions();
        options.setSortSettings(sortSettings);
        // Sorted descending, the three are greet c, greet b, greet a; offset 1 with limit 1 leaves
        // only greet b, while totalCount still counts all three.
        options.setOffset(1);
        options.setLimit(1);

        var page = client.processInstances.query(query, options);

        assertEquals(3, page.getTotalCount());
        assertEquals(1, page.getProcessInstances().length);
        assertEquals("greet b", page.getProcessInstances()[0].getCorrelationId());

        var byCorrelation = new ProcessInstanceQuery();
        byCorrelation.setCorrelationId("greet a");
        // A query on correlationId alone matches exactly one instance.
        assertEquals(1, client.processInstances.query(byCorrelation, null).getTotalCount());
    }

    @Test
    void aNonAsciiPayloadComesBackIntact() throws Exception {
        // Text outside ASCII, including a curly apostrophe, has to survive both the request and
        // the response unchanged.
        String processInstanceId = start("order_process", new Order("Müller’s Käse", 1));

        // The start token comes back as a Map because ProcessInstance types it as Object.
        assertEquals("Müller’s Käse", ((Map<?, ?>) instance(processInstanceId).getStartToken()).get("item"));
    }

    @Test
    void readsTheDefinitionAndModelOfAnInstance() throws Exception {
        String processInstanceId = start("order_process", new Order("apple", 1));

        var definition = client.processInstances.getProcessDefinition(processInstanceId, null);
        assertEquals("orders", definition.getProcessDefinitionId());
        // The definition orders holds both order models, compared in this order.
        assertArrayEquals(new String[] { "order_process", "order_cancel_process" },
            Arrays.stream(definition.getProcessModels()).map(m -> m.getProcessModelId()).toArray());
        assertEquals("order_process", client.processInstances.getProcessModel(processInstanceId, null).getProcessModelId());
    }

    @Test
    void transferOwnershipMakesTheNewOwnerTheInstancesOwner() throws Exception {
        String processInstanceId = start("order_process", new Order("apple", 1));

        client.processInstances.transferOwnership(processInstanceId, new Identity("other_token", "other_user", null), null);

        assertEquals("other_user", instance(processInstanceId).getOwnerId());
    }

    @Test
    void terminatedOrFailedInstancesRunAgainOnRetry() throws Exception {
        String processInstanceId = start("order_process", new Order("apple", 1));

        // A terminated instance hands out no task, so the fetch finds none.
        client.processInstances.terminateProcessInstance(processInstanceId, null);
        assertEquals("terminated", instance(processInstanceId).getState());
        assertEquals(0, fetch("check_order", "worker").length);

        // Without flowNodeInstanceId the stopped step runs again and newStartToken replaces its
        // payload, so check_order now carries pear with amount 2.
        var retry = new ProcessInstanceRetryOptions();
        retry.setNewStartToken(new Order("pear", 2));
        client.processInstances.retryProcessInstance(processInstanceId, retry);
        assertEquals("running", instance(processInstanceId).getState());
        var checkTask = fetch("check_order", "worker")[0];
        assertEquals("pear", checkTask.getPayload().item);

        client.externalTasks.finishExternalTask("worker", checkTask.getId(), new Order("pear", 3), null);
        var shipTask = fetch("ship_order", "worker")[0];
        // A failed ship_order puts the instance in error.
        client.externalTasks.handleError("worker", shipTask.getId(), ExternalTaskError.builder().errorCode("NoTruck").build(), null);
        assertEquals("error", instance(processInstanceId).getState());

        // Naming the finished check_order task reruns that step with its own payload, amount 2,
        // not the 3 its result passed on, and clears the error.
        retry = new ProcessInstanceRetryOptions();
        retry.setFlowNodeInstanceId(checkTask.getId());
        client.processInstances.retryProcessInstance(processInstanceId, retry);
        var instance = instance(processInstanceId);
        assertEquals("running", instance.getState());
        assertNull(instance.getError());
        assertEquals(2, fetch("check_order", "worker")[0].getPayload().amount);
    }

    @Test
    void deleteProcessInstancesRemovesSeveralAtOnce() throws Exception {
        String first = start("order_process", new Order("apple", 1));
        String second = start("order_process", new Order("pear", 2));
        String kept = start("order_process", new Order("plum", 3));

        // Two of the three ids are deleted in one call; the third keeps its instance and its
        // waiting check_order task.
        client.processInstances.deleteProcessInstances(new String[] { first, second }, true, null);

        var page = client.processInstances.query(new ProcessInstanceQuery(), null);
        assertEquals(1, page.getTotalCount());
        assertEquals(kept, page.getProcessInstances()[0].getProcessInstanceId());
        assertEquals("plum", fetch("check_order", "worker")[0].getPayload().item);
    }
}
