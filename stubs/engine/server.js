// A stand-in for the process engine, not the engine: a small HTTP and socket.io server that answers the
// routes the clients in src/main/java/clients call, keeps its state in memory and computes every answer
// from the requests. No BPMN, no persistence, no users. A process model is a start event, one external
// task per topic, in order, and an end event. Every connected socket is sent process_started and
// process_ended.
//
// node stubs/engine/server.js [definitions.json]   (port: ENGINE_PORT, default 8000; 0 takes a free one)
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');

const definitionsFile = process.argv[2] || path.join(__dirname, 'processes.json');
const models = new Map(JSON.parse(fs.readFileSync(definitionsFile, 'utf8')).map((m) => [m.processModelId, { ...m, executable: true }]));
const instances = new Map();
const tasks = new Map();
const routes = [];
let port;

class HttpError extends Error {
  constructor(status, message) {
    super(message);
    this.status = status;
  }
}
const fail = (status, message) => { throw new HttpError(status, message); };
const newId = () => crypto.randomUUID();
const sleep = (ms) => new Promise((resolve) => setTimeout(resolve, ms));
const pick = (object, keys) => Object.fromEntries(keys.map((key) => [key, object[key] ?? null]));
const modelJson = (m) => pick(m, ['processDefinitionId', 'processModelId', 'startEventId', 'endEventId', 'executable']);
const instanceJson = (i) => pick(i, ['processInstanceId', 'processModelId', 'correlationId', 'ownerId', 'state', 'startToken', 'endToken', 'error']);
const taskJson = (t) => pick(t, ['id', 'topic', 'processInstanceId', 'payload']);
const eventJson = (i) => pick(i, ['processInstanceId', 'processModelId', 'correlationId']);
const getModel = (id) => models.get(id) || fail(404, `process model ${id} not found`);
const getInstance = (id) => instances.get(id) || fail(404, `process instance ${id} not found`);

function page(list, query, name) {
  const offset = Number(query.get('offset') || 0);
  const limit = query.has('limit') ? Number(query.get('limit')) : list.length;
  return { [name]: list.slice(offset, offset + limit), totalCount: list.length };
}

// Runs the instance's step: the task of its topic, or past the last topic the end event.
function runStep(instance, step, payload) {
  Object.assign(instance, { step, stepPayload: payload });
  if (step < instance.topics.length) {
    const id = newId();
    tasks.set(id, { id, topic: instance.topics[step], processInstanceId: instance.processInstanceId, payload, step, lockedBy: null, lockExpires: 0, done: false });
  } else {
    end(instance, 'finished', payload);
  }
}

// Ends the instance; its open tasks are done, and the start requests awaiting it get their answer.
function end(instance, state, endToken = null, error = null) {
  Object.assign(instance, { state, endToken, error });
  io.emit('process_ended', eventJson(instance));
  for (const task of tasks.values()) {
    if (task.processInstanceId === instance.processInstanceId) task.done = true;
  }
  for (const waiter of instance.waiters.splice(0)) {
    if (state === 'finished') {
      waiter.resolve({ processInstanceId: instance.processInstanceId, correlationId: instance.correlationId, endEventId: instance.endEventId, tokenPayload: endToken });
    } else {
      waiter.reject(new HttpError(409, `process instance ${instance.processInstanceId} ended ${state}`));
    }
  }
}

function deleteInstances(ids) {
  for (const id of ids) instances.delete(id);
  for (const task of tasks.values()) {
    if (ids.includes(task.processInstanceId)) tasks.delete(task.id);
  }
}

// The task, if it is open and no other worker holds its lock.
function lockedTask(id, workerId) {
  const task = tasks.get(id);
  if (!task || task.done) fail(404, `external task ${id} not found`);
  if (task.lockedBy !== workerId && task.lockExpires > Date.now()) fail(409, `external task ${id} is locked by another worker`);
  return task;
}

// A filter is a regular expression, bare or written /.../flags.
function toRegExp(filter) {
  const literal = /^\/(.*)\/([a-z]*)$/s.exec(filter || '');
  return literal ? new RegExp(literal[1], literal[2]) : new RegExp(filter || '');
}

function route(method, pattern, handler) {
  const names = [];
  const regex = new RegExp(`^${pattern.replace(/:(\w+)/g, (_, name) => names.push(name) && '([^/]+)')}/?$`);
  routes.push({ method, regex, names, handler });
}

route('GET', '/info', () => ({ name: 'engine stand-in', version: require('./package.json').version }));

route('GET', '/authority', () => process.env.AUTHORITY_URL || `http://127.0.0.1:${port}`);

route('GET', '/external_tasks/deployed_topics', () => [...new Set([...models.values()].flatMap((m) => m.topics))]);

route('POST', '/external_tasks/fetch_and_lock', async ({ body }) => {
  const filter = toRegExp(body.payloadFilter);
  const deadline = Date.now() + (body.longPollingTimeout || 0);
  for (;;) {
    const now = Date.now();
    const found = [...tasks.values()]
      .filter((t) => !t.done && (body.topicName || []).includes(t.topic) && t.lockExpires <= now && filter.test(JSON.stringify(t.payload)))
      .slice(0, body.maxTasks);
    if (found.length || now >= deadline) {
      found.forEach((t) => Object.assign(t, { lockedBy: body.workerId, lockExpires: now + body.lockDuration }));
      return found.map(taskJson);
    }
    await sleep(50);
  }
});

route('PUT', '/external_tasks/:id/extend_lock', ({ params, body }) => {
  lockedTask(params.id, body.workerId).lockExpires = Date.now() + body.additionalDuration;
});

route('PUT', '/external_tasks/:id/finish', ({ params, body }) => {
  const task = lockedTask(params.id, body.workerId);
  task.done = true;
  runStep(instances.get(task.processInstanceId), task.step + 1, body.result ?? null);
});

route('PUT', '/external_tasks/:id/error', ({ params, body }) => {
  const task = lockedTask(params.id, body.workerId);
  end(instances.get(task.processInstanceId), 'error', null, body.error ?? null);
});

route('GET', '/process_models', ({ query }) => page([...models.values()].map(modelJson), query, 'processModels'));

route('GET', '/process_models/:id', ({ params }) => modelJson(getModel(params.id)));

route('POST', '/process_models/:id/start', ({ params, body, headers }) => {
  const model = getModel(params.id);
  if (body.startEventId && body.startEventId !== model.startEventId) fail(400, `process model ${model.processModelId} has no start event ${body.startEventId}`);
  if (body.endEventId && body.endEventId !== model.endEventId) fail(400, `process model ${model.processModelId} has no end event ${body.endEventId}`);
  if (!model.executable) fail(409, `process model ${model.processModelId} is disabled`);

  const instance = {
    processInstanceId: newId(), processModelId: model.processModelId, correlationId: body.correlationId || newId(),
    ownerId: headers['user-id'] || null, state: 'running', startToken: body.initialToken ?? null, endToken: null, error: null,
    topics: model.topics, endEventId: model.endEventId, waiters: [],
  };
  instances.set(instance.processInstanceId, instance);
  io.emit('process_started', eventJson(instance));
  const ended = new Promise((resolve, reject) => instance.waiters.push({ resolve, reject }));
  runStep(instance, 0, instance.startToken);

  if (body.callbackType === 'CallbackOnProcessInstanceCreated') {
    ended.catch(() => {});
    return { processInstanceId: instance.processInstanceId, correlationId: instance.correlationId };
  }
  return ended;
});

route('POST', '/process_models/:id/enable', ({ params }) => { getModel(params.id).executable = true; });

route('POST', '/process_models/:id/disable', ({ params }) => { getModel(params.id).executable = false; });

route('DELETE', '/process_models/:id', ({ params, query }) => {
  const model = getModel(params.id);
  const related = [...instances.values()].filter((i) => i.processModelId === model.processModelId);
  if (query.get('force') !== 'true' && related.some((i) => i.state === 'running')) fail(409, `process model ${model.processModelId} has running instances`);
  if (query.get('delete_all_related_data') === 'true') deleteInstances(related.map((i) => i.processInstanceId));
  models.delete(model.processModelId);
});

route('GET', '/process_instances/query', ({ query }) => {
  const fields = ['processInstanceId', 'processModelId', 'correlationId', 'ownerId', 'state'];
  const found = [...instances.values()].filter((i) => fields.every((f) => !query.has(f) || i[f] === query.get(f)));
  if (query.has('sortSettings')) {
    const { sortBy, sortDir } = JSON.parse(query.get('sortSettings'));
    const sign = sortDir === 'desc' ? -1 : 1;
    found.sort((a, b) => sign * ((a[sortBy] > b[sortBy]) - (a[sortBy] < b[sortBy])));
  }
  return page(found.map(instanceJson), query, 'processInstances');
});

route('GET', '/process_instances/:id/process_definition', ({ params }) => {
  const model = getModel(getInstance(params.id).processModelId);
  const processModels = [...models.values()].filter((m) => m.processDefinitionId === model.processDefinitionId).map(modelJson);
  return { processDefinitionId: model.processDefinitionId, processModels };
});

route('GET', '/process_instances/:id/process_model', ({ params }) => modelJson(getModel(getInstance(params.id).processModelId)));

route('PUT', '/process_instances/:id/change_owner', ({ params, body }) => {
  const instance = getInstance(params.id);
  if (!body.newOwner) fail(400, 'newOwner is missing');
  instance.ownerId = body.newOwner.userId ?? null;
});

route('PUT', '/process_instances/:id/terminate', ({ params }) => { end(getInstance(params.id), 'terminated'); });

route('PUT', '/process_instances/:id/retry', ({ params, query, body }) => {
  const instance = getInstance(params.id);
  if (instance.state === 'running' || instance.state === 'finished') fail(409, `process instance ${instance.processInstanceId} is ${instance.state}`);
  let { step, stepPayload: payload } = instance;
  if (query.get('flow_node_instance_id')) {
    const task = tasks.get(query.get('flow_node_instance_id'));
    if (!task || task.processInstanceId !== instance.processInstanceId) fail(404, `flow node instance ${query.get('flow_node_instance_id')} not found`);
    ({ step, payload } = task);
  }
  Object.assign(instance, { state: 'running', error: null });
  runStep(instance, step, body.newStartToken ?? payload);
});

route('DELETE', '/process_instances', ({ query }) => { deleteInstances((query.get('process_instance_ids') || '').split(';')); });

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    req.on('data', (chunk) => chunks.push(chunk));
    req.on('error', reject);
    req.on('end', () => {
      const text = Buffer.concat(chunks).toString('utf8');
      const json = (req.headers['content-type'] || '').startsWith('application/json');
      try {
        resolve(json && text ? JSON.parse(text) : {});
      } catch (error) {
        reject(error);
      }
    });
  });
}

// Every route lies under the API base: /<one segment>/api/v1.
const server = http.createServer(async (req, res) => {
  try {
    const url = new URL(req.url, 'http://127.0.0.1');
    const body = await readBody(req);
    const routePath = (/^\/[^/]+\/api\/v1(\/.*)$/.exec(url.pathname) || [])[1] || '';
    for (const { method, regex, names, handler } of routes) {
      const match = method === req.method && regex.exec(routePath);
      if (!match) continue;
      const params = Object.fromEntries(names.map((name, i) => [name, decodeURIComponent(match[i + 1])]));
      const result = await handler({ params, query: url.searchParams, body, headers: req.headers });
      if (result === undefined) {
        res.writeHead(204).end();
      } else {
        res.writeHead(200, { 'Content-Type': 'application/json' }).end(JSON.stringify(result));
      }
      return;
    }
    fail(404, `no route ${req.method} ${url.pathname}`);
  } catch (error) {
    const status = error.status || (error instanceof SyntaxError ? 400 : 500);
    res.writeHead(status, { 'Content-Type': 'application/json' }).end(JSON.stringify({ message: error.message }));
  }
});

// Sockets authenticate with a Bearer token, as the clients' SocketIoManager sends it.
const io = new Server(server);
io.use((socket, next) => next(/^Bearer \S+$/.test(socket.handshake.headers.authorization || '') ? undefined : new Error('unauthorized')));

server.listen(Number(process.env.ENGINE_PORT ?? 8000), '127.0.0.1', () => {
  port = server.address().port;
  console.log(`listening on ${port}`);
});
