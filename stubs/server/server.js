// Stand-in for the chat app's backend: config values, image upload and random-stranger chat over socket.io, one port.
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const port = Number(process.env.PORT) || 3000;
const settingsFile = process.env.SETTINGS || path.join(__dirname, 'settings.json');
const uploads = process.env.UPLOADS || path.join(__dirname, 'uploads');
fs.mkdirSync(uploads, { recursive: true });

const newId = () => Date.now().toString(36) + crypto.randomBytes(6).toString('hex');

const server = http.createServer((req, res) => {
    const chunks = [];
    req.on('data', (chunk) => chunks.push(chunk));
    req.on('end', () => {
        const reply = (code, body, type) => {
            res.writeHead(code, { 'Content-Type': type || 'application/json' });
            res.end(body);
        };
        try {
            const url = req.url.split('?')[0];
            if (req.method === 'POST' && url === '/config') {
                // Read on every request, so edits to the settings file apply at once.
                reply(200, JSON.stringify(JSON.parse(fs.readFileSync(settingsFile, 'utf8'))));
            } else if (req.method === 'POST' && url === '/upload') {
                const name = newId();
                fs.writeFileSync(path.join(uploads, name), Buffer.concat(chunks));
                reply(200, JSON.stringify({ url: 'http://' + (req.headers.host || '127.0.0.1:' + port) + '/uploads/' + name }));
            } else if (req.method === 'GET' && url.startsWith('/uploads/')) {
                const name = decodeURIComponent(url.slice('/uploads/'.length));
                const file = path.join(uploads, name);
                if (/[\/\\]/.test(name) || name === '' || name === '.' || name === '..' || !fs.existsSync(file)) {
                    reply(404, '{}');
                } else {
                    reply(200, fs.readFileSync(file), 'application/octet-stream');
                }
            } else {
                reply(404, '{}');
            }
        } catch (e) {
            reply(500, JSON.stringify({ error: String(e.message) }));
        }
    });
});

const io = require('socket.io')(server);
const queue = [];   // sockets waiting for a partner
const chats = {};   // chatId -> [socket, socket], kept after the chat ends so a report still finds them

// The Java client sends JSON objects; a JSON string is accepted too.
const data = (payload) => {
    if (typeof payload !== 'string') return payload || {};
    try { return JSON.parse(payload); } catch (e) { return {}; }
};

const leaveQueue = (socket) => {
    const i = queue.indexOf(socket);
    if (i >= 0) queue.splice(i, 1);
};

// Ends the socket's chat, if any: the partner is told, the pair is dissolved.
const endChat = (socket) => {
    leaveQueue(socket);
    const partner = socket.partner;
    if (!partner) return;
    socket.partner = partner.partner = null;
    partner.emit('Cdisconnected');
};

io.on('connection', (socket) => {
    socket.partner = null;
    socket.acks = {};   // messageId -> the socket that sent it to this one
    socket.emit('onConnection');

    socket.on('register', () => socket.emit('Cregister', {}));

    socket.on('startChat', () => {
        // The app repeats startChat when its socket (re)connects while it looks for a partner: a socket
        // already waiting or in a chat keeps its place.
        if (socket.partner || queue.includes(socket)) return;
        let other;
        while ((other = queue.shift()) && (other === socket || !other.connected)) {}
        if (other) {
            const chatId = newId();
            chats[chatId] = [socket, other];
            socket.partner = other;
            other.partner = socket;
            socket.emit('Cconnected', { chatId });
            other.emit('Cconnected', { chatId });
        } else {
            queue.push(socket);
        }
    });

    socket.on('send', (payload) => {
        const { messageId, body, type } = data(payload);
        socket.emit('Csent', { messageId });
        const partner = socket.partner;
        if (partner) {
            partner.acks[messageId] = socket;
            partner.emit('Creceive', { messageId, body, type });
        }
    });

    socket.on('receive', (payload) => {
        const { messageId } = data(payload);
        const sender = socket.acks[messageId];
        delete socket.acks[messageId];
        if (sender) sender.emit('Cacknowledge', { messageId });
    });

    socket.on('typing', () => socket.partner && socket.partner.emit('Ctyping'));

    socket.on('report', (payload) => {
        const { chatId, reason } = data(payload);
        const members = chats[chatId] || [];
        if (members.includes(socket)) {
            members.find((s) => s !== socket).emit('Creport', { message: 'You were reported: ' + reason });
        }
    });

    socket.on('stopChat', () => endChat(socket));
    socket.on('disconnect', () => endChat(socket));
});

server.listen(port, '127.0.0.1', () => console.log('listening on ' + port));
